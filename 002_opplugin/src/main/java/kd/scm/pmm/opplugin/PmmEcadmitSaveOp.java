/*
 * Save operation for e-commerce access records. Before the transaction it sets each record's
 * status and tenant id. For platform "2" with openstatus "2", it also fetches a refresh token for
 * every entry row, using the decrypted mall password and the client id and secret, and writes the
 * token and its expiry onto that row. After the transaction, when
 * MalOrderUtil.getDefaultMalVersion() is true, it copies the client credentials and the first
 * row's account and password into the integration-cloud database link found through initconfig. It
 * then saves that link with the "save" operation. Save checks are delegated to
 * PmmEcadmitSaveValidator.
 */
package kd.scm.pmm.opplugin;

import java.util.Date;
import java.util.List;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.AfterOperationArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.scm.common.ecapi.jd.JDAccessTokenUtil;
import kd.scm.common.util.AESUtil;
import kd.scm.common.util.ExceptionUtil;
import kd.scm.common.util.MalOrderUtil;
import kd.scm.pmm.opplugin.validator.PmmEcadmitSaveValidator;

import net.sf.json.JSONObject;

/**
 *  接入企业资料标准保存
 */
public class PmmEcadmitSaveOp extends AbstractOperationServicePlugIn {
    /** 初始化log **/
    private static Log log = LogFactory.getLog(PmmEcadmitSaveOp.class);

    /** 实体：分录 **/
    private static final String ENTRY_ENTITY = "entryentity";

    /** 字段：client_id **/
    private static final String CLIENT_ID ="client_id";

    /** 字段：client_secret **/
    private static final String CLIENT_SECRET ="client_secret";

    /** 字段：tenantid **/
    private static final String TENANTID ="tenantid";

    /** 字段：platform **/
    private static final String PLATFORM = "platform";

    /** 字段：mallaccount **/
    private static final String ENTRY_MALLACCOUNT = "mallaccount";

    /** 字段：mallpwd **/
    private static final String ENTRY_MALL_MA = "mallpwd";

    /** 字段：uneffectualdate **/
    private static final String ENTRY_DATE = "uneffectualdate";

    /** 字段：token **/
    private static final String ENTRY_TOKEN = "token";

    /**
     * Entry field for the company org; in this class it is only requested in onPreparePropertys.
     */
    private static final String ENTRY_COMPANYORG = "companyorg";
    private static final String STATUS = "status";
    /**
     * Entity key of the integration-cloud database link, used both to load the link by id and to
     * save it again.
     */
    private static final String ISC_DATABASE_LINK = "isc_database_link";

    /**
     * 设置用到的字段
     * @param e
     */
    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        // Only fields added here are loaded onto the entities the later events receive. Entry
        // fields use the "entryentity.field" path, so getJDToken and updateIscDatabaseLink can
        // read account, password, token and expiry from each row.
        List<String> fieldKeys = e.getFieldKeys();
        fieldKeys.add(PLATFORM);
        fieldKeys.add(TENANTID);
        fieldKeys.add(STATUS);
        fieldKeys.add("invoiceorgcode");
        fieldKeys.add("emalemail");
        fieldKeys.add("initconfig");
        fieldKeys.add(ENTRY_ENTITY);
        fieldKeys.add(ENTRY_ENTITY +"."+ ENTRY_MALLACCOUNT);
        fieldKeys.add(ENTRY_ENTITY +"."+ ENTRY_MALL_MA);
        fieldKeys.add(ENTRY_ENTITY +"."+ ENTRY_COMPANYORG);
        fieldKeys.add(ENTRY_ENTITY +"."+ "seq");
        fieldKeys.add(ENTRY_ENTITY +"."+ ENTRY_DATE);
        fieldKeys.add(ENTRY_ENTITY +"."+ ENTRY_TOKEN);
        fieldKeys.add(ENTRY_ENTITY +"."+ CLIENT_ID);
        fieldKeys.add(ENTRY_ENTITY +"."+ CLIENT_SECRET);
    }

    /**
     * 添加保存校验器
     * @param e
     */
    @Override
    public void onAddValidators(AddValidatorsEventArgs e){
        e.addValidator(new PmmEcadmitSaveValidator());
    }

    /**
     * 事务开始前处理
     * 设置请求参数
     * @param beginOperationTransactionArgs
     */
    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs beginOperationTransactionArgs){
        DynamicObject[] dataEntities = beginOperationTransactionArgs.getDataEntities();
        for (DynamicObject dynamicObject: dataEntities){
            // Every record in the operation is set to status "C", whatever its platform.
            dynamicObject.set(STATUS,"C");
            dynamicObject.set(TENANTID,RequestContext.getOrCreate().getTenantId());
            // 获取授权信息
            String platform = dynamicObject.getString(PLATFORM);
            // Putting the constant first makes a null platform or openstatus evaluate to false
            // instead of throwing. Only records where both values equal "2" go on to fetch tokens.
            if ("2".equals(platform)&&"2".equals(dynamicObject.getString("openstatus"))){
                // The token cache is cleared once for each qualifying record, before its rows are
                // fetched.
                JDAccessTokenUtil.clearCache();// 清空缓存
                getJDToken(dynamicObject,beginOperationTransactionArgs);
            }
        }
    }

    @Override
    public void afterExecuteOperationTransaction(AfterOperationArgs e) {
        DynamicObject[] dataEntities = e.getDataEntities();
        for (DynamicObject dynamicObject: dataEntities) {
            String platform = dynamicObject.getString(PLATFORM);
            // The version flag is read again for every record, and the link sync only runs when it
            // is true.
            if (MalOrderUtil.getDefaultMalVersion()) {
                updateIscDatabaseLink(platform, dynamicObject);
            }
        }
    }

    private void getJDToken(DynamicObject dynamicObject,BeginOperationTransactionArgs beginOperationTransactionArgs){
        // The tenant id is written back onto the record and also passed to each token request.
        String tenantId = RequestContext.getOrCreate().getTenantId();
        String clientId = dynamicObject.getString(CLIENT_ID);
        String secret = dynamicObject.getString(CLIENT_SECRET);
        dynamicObject.set(TENANTID,tenantId);
        // Read once before the loop. It decides whether a successful row also sets openstatus.
        boolean isDefaultMalVersion = MalOrderUtil.getDefaultMalVersion();
        // 逐行获取授权信息
        DynamicObjectCollection entryEntity = dynamicObject.getDynamicObjectCollection(PmmEcadmitSaveOp.ENTRY_ENTITY);
        StringBuilder logString = new StringBuilder();
        // Each entry row is fetched separately. Any exception in a row is caught and logged below,
        // and the loop moves on, so one failing account does not stop the save or the other rows.
        for (int i = 0; i < entryEntity.size(); i++) {
            DynamicObject entry = entryEntity.get(i);
            String userName = entry.getString(PmmEcadmitSaveOp.ENTRY_MALLACCOUNT);
            String pwStr = entry.getString(PmmEcadmitSaveOp.ENTRY_MALL_MA);
            try {
                // The stored password is AES-encrypted and is decrypted before it is sent. A
                // decrypt failure lands in the catch below.
                pwStr = AESUtil.decryptToStringNew(pwStr);
                String tokenJson = JDAccessTokenUtil.getJDTokenJSON(userName,pwStr,tenantId, clientId, secret);
                logString.append("tokenJson:").append("@@@kd.scm.pmm.opplugin.PmmEcadmitSaveOp.getJDToken:getAuthorizationInfoJson：").append("\n");
                JSONObject node = JSONObject.fromObject(tokenJson);
                // "success" is compared as the string "true". Any other value turns resultMessage
                // into a KDBizException, which the catch below catches and logs.
                if (!node.getString("success").equals("true")) {
                    // 接口响应失败
                    String msg = node.getString("resultMessage");
                    log.info("@@@kd.scm.pmm.opplugin.PmmEcadmitSaveOp.getJDToken获取授权信息失败,失败原因:"+msg);
                    throw  new KDBizException(msg);
                }
                JSONObject rs = node.getJSONObject("result");
                String refreshToken = rs.optString("refresh_token");
                // The expiry is read as epoch milliseconds; for example, 86400000 becomes one day
                // after the epoch. A missing or non-numeric value throws NumberFormatException, so
                // this row's token and date stay unchanged.
                long expireDate = Long.parseLong(rs.optString("refresh_token_expires"));
                entry.set(PmmEcadmitSaveOp.ENTRY_DATE, new Date(expireDate)); // 授权信息过期时间
                entry.set(PmmEcadmitSaveOp.ENTRY_TOKEN, refreshToken); // 授权信息

                // openstatus is only written outside the default mall version, and only after a
                // row has succeeded.
                if (!isDefaultMalVersion) {
                    dynamicObject.set("openstatus", "2");
                }
            } catch (Exception e) {
                // Covers decrypt, HTTP, JSON and parse errors as well as the KDBizException above.
                // The failure is only logged with its stack trace.
                log.warn("@@@kd.scm.pmm.opplugin.PmmEcadmitSaveOp.getJDToken获取授权信息失败,失败原因;"+ ExceptionUtil.getStackTrace(e));
            }
        }
        // The collected log text is written once, after all rows have been processed.
        log.info(logString.toString());
    }

    private void updateIscDatabaseLink(String platform, DynamicObject dynamicObject){
        // 获取集成云数据源
        DynamicObject config = dynamicObject.getDynamicObject("initconfig");
        // A record without initconfig is skipped silently, apart from an info log line.
        if(config == null){
            log.info("@@@initconfig为空");
            return;
        }
        // An id of 0 means initconfig points at no data source, so there is nothing to update.
        long dataSourceId = config.getLong("datasource.id");
        if (dataSourceId == 0){
            log.info("@@@kd.scm.pmm.opplugin.PmmEcadmitSaveOp.updateIscDatabaseLink" + "对应连接器配置未找到:" + "dataSourceId为" + dataSourceId);
            return;
        }

        // The link is loaded by the data source id. Null means no link record has that id.
        DynamicObject linkDyo = BusinessDataServiceHelper.loadSingle(dataSourceId, ISC_DATABASE_LINK);
        if (linkDyo == null){
            log.info("@@@kd.scm.pmm.opplugin.PmmEcadmitSaveOp.updateIscDatabaseLink" + "对应连接器配置未找到:" + "dataSourceId为" + dataSourceId);
            return;
        }
        // Client id and secret are read from the header record, not from an entry row. appsecret
        // and appsecret_new both get the same secret.
        linkDyo.set("appid", dynamicObject.get(CLIENT_ID));
        linkDyo.set("appsecret", dynamicObject.get(CLIENT_SECRET));
        linkDyo.set("appsecret_new", dynamicObject.get(CLIENT_SECRET));

        // Only the first entry row supplies the link's user and password.
        DynamicObject entry = dynamicObject.getDynamicObjectCollection(ENTRY_ENTITY).get(0);
        if (entry != null) {
            linkDyo.set("user", entry.getString(ENTRY_MALLACCOUNT));
            String pwStr = "";
            try {
                // If decryption fails, the stored value is used as it is, so a password saved
                // unencrypted still reaches the link.
                pwStr = AESUtil.decryptToStringNew(entry.getString(ENTRY_MALL_MA));
            } catch (Exception exception) {
                // 解密失败时使用原值
                pwStr = entry.getString(ENTRY_MALL_MA);
            }
            linkDyo.set("password", pwStr);
            linkDyo.set("newpwd", pwStr);
        }
        // Both options are passed as strings: ishasright "true" and isStrict "false".
        OperateOption option = OperateOption.create();
        option.setVariableValue("ishasright", String.valueOf(true));
        option.setVariableValue("isStrict", String.valueOf(false));
        OperationResult saveResult = OperationServiceHelper.executeOperate("save", ISC_DATABASE_LINK, new DynamicObject[]{linkDyo}, option);
        // A failed link save is only logged with its error details. Nothing is thrown, so the
        // access record save still stands.
        if (!saveResult.isSuccess()) {
            log.info("@@@kd.scm.pmm.opplugin.PmmEcadmitSaveOp.handleAuth保存集成云连接失败，原因："
                    + ExceptionUtil.getErrorInfoDetails(saveResult.getAllErrorOrValidateInfo()));
            return;
        }
    }
}
