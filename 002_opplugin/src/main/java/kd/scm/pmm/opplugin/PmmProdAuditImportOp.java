/*
 * Creates mall product records (pmm_prodmanage) for the goods of imported product audit bills
 * before those bills are saved, then deletes the records again for any bill whose own save fails.
 * For each bill, beforeSave reads the stored ent_prodrequest with the same billno. It builds and
 * saves products only when that request's supplier number and protocol bill number match the
 * imported ones, and only for goods not yet in ent_prodmanage. The ids of the saved products go
 * into an application cache keyed by billno, and save reads them after the framework save to roll
 * back failed bills. The two instance fields carry state from beforeSave into save, so save
 * depends on beforeSave having run first on the same instance.
 */
package kd.scm.pmm.opplugin;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.api.ApiResult;
import kd.bos.entity.cache.AppCache;
import kd.bos.entity.cache.IAppCache;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.plugin.ImportLogger;
import kd.bos.form.plugin.impt.BatchImportPlugin;
import kd.bos.form.plugin.impt.ImportBillData;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.scm.common.util.ExceptionUtil;

public class PmmProdAuditImportOp extends BatchImportPlugin {

    /**
     * Overwritten with each bill's number at the start of its iteration, then used as both the
     * request query key and the app cache key for that bill.
     */
    private String billno = null;

    /**
     * Starts true and is set to false only in beforeSave, when a bill's goods match a staged
     * product; save skips all rollback while it is false.
     */
    private boolean isSuccess = true;

    private static final Log log = LogFactory.getLog(PmmProdAuditImportOp.class.getName());

    @Override
    protected void beforeSave(List<ImportBillData> billdatas, ImportLogger logger) {
        super.beforeSave(billdatas, logger);
        for (ImportBillData data : billdatas) {
            // Bill data is a map of field keys; each goods entry row is a map whose goods value is
            // itself a map holding number and name.
            List<Object> entryCol = (List<Object>) data.getData().get("entryentity");
            // Collects the goods numbers of this bill only; rows without goods are skipped, and a
            // goods map with no number adds the text "null".
            Set<String> goodNumSet = new HashSet<>(1024);
            this.billno = String.valueOf(data.getData().get("billno"));
            for (int i = 0; i < entryCol.size(); i++) {
                Map<String, Object> row = (Map<String, Object>) entryCol.get(i);
                if (null == row.get("goods")) {
                    continue;
                }
                Map<String, Object> goodsMap = (Map<String, Object>) row.get("goods");
                goodNumSet.add(String.valueOf(goodsMap.get("number")));
            }
            Map<String, Object> supplierCOl = (Map<String, Object>) data.getData().get("supplier");
            Map<String, Object> protocolidCol = (Map<String, Object>) data.getData().get("protocolid");
            // Without a protocol there is nothing to compare against the stored request, so the
            // bill goes on to the normal import with no products created.
            if (null == protocolidCol) {
                continue;
            }
            Object supNumber = null == supplierCOl ? null : supplierCOl.get("number");
            Object proBillno = protocolidCol.get("billno");
            QFilter prodFilter = new QFilter("billno", "=", billno);
            // Reads the stored product request with the same billno; only its first row is used
            // below.
            DynamicObjectCollection prodRequests = QueryServiceHelper.query("ent_prodrequest",
                    "org,bizpartner,curr,supplier.id,supplier.number,protocolid.billno", prodFilter.toArray());
            if (prodRequests.size() == 0) {
                continue;
            }
            long bizpartner = prodRequests.get(0).getLong("bizpartner");
            long cur = prodRequests.get(0).getLong("curr");
            String number = prodRequests.get(0).getString("supplier.number");
            long supId = prodRequests.get(0).getLong("supplier.id");
            String pbillno = prodRequests.get(0).getString("protocolid.billno");
            Long org = prodRequests.get(0).getLong("org");
            // Both the supplier number and the protocol bill number of the import must equal those
            // on the stored request, and a missing import value fails the check. For example,
            // import supplier S01 with protocol P1 against stored S01 with P2 creates nothing for
            // the bill.
            if (null != supNumber && supNumber.equals(number) && null != proBillno && proBillno.equals(pbillno)) {
                Set<String> removeSet = new HashSet<>(1024);
                // Every goods number of the bill that already exists in ent_prodmanage goes into
                // removeSet, whatever its status.
                QFilter qfilter = new QFilter("number", "in", goodNumSet);
                String selectors = "number,status";
                DynamicObjectCollection prodmanages = QueryServiceHelper.query("ent_prodmanage", selectors,
                        qfilter.toArray());
                StringBuilder saveGoodsStr = new StringBuilder();
                for (DynamicObject prod : prodmanages) {
                    removeSet.add(prod.getString("number"));
                    // Status A marks a staged product, and any such match blocks the whole bill
                    // below.
                    if ("A".equals(prod.getString("status"))) {
                        saveGoodsStr.append(prod.getString("number")).append(',');
                    }
                }
                // Drops the trailing comma, logs one message at the bill's first row naming the
                // staged goods, and returns. The return ends beforeSave for this bill and for any
                // later bills in the list.
                if (saveGoodsStr.length() > 0) {
                    saveGoodsStr.deleteCharAt(saveGoodsStr.length() - 1);
                    String msg = ResManager.loadKDString("引入失败：商品：{0} 已存在暂存状态的商品", "PmmProdAuditImportOp_0", "scm-pmm-opplugin",
                            new Object[] {saveGoodsStr});
                    logger.log(data.getStartRowIndex(), msg);
                    isSuccess = false;
                    return;
                }
                // Leaves only numbers not yet in ent_prodmanage; for example, goods {G1, G2} with
                // G1 found leaves {G2}.
                goodNumSet.removeAll(removeSet);
                List<DynamicObject> entProdmanageList = new ArrayList<>(1024);
                List<String> entProdNumberList = new ArrayList<>(1024);
                for (int i = 0; i < entryCol.size(); i++) {
                    Map<String, Object> row = (Map<String, Object>) entryCol.get(i);
                    if (null == row.get("goods")) {
                        continue;
                    }
                    Map<String, Object> goodsMap = (Map<String, Object>) row.get("goods");
                    // Rows whose number already exists are skipped, while a row with no number
                    // still gets a new product.
                    if (null != goodsMap.get("number")
                            && !goodNumSet.contains(String.valueOf(goodsMap.get("number")))) {
                        // 如果为商城商品 则不需要重新生成商城商品
                        continue;
                    }
                    // Fills the product from the row plus the stored request's partner, currency,
                    // supplier and org.
                    DynamicObject entProdmanage = createEntProdmanage(row, bizpartner, cur, supId, org);
                    entProdmanageList.add(entProdmanage);
                    // Numbers are captured before the save operation so they can be written back
                    // onto the same objects afterwards.
                    entProdNumberList.add(entProdmanage.getString("number"));
                }
                if (entProdmanageList.size() > 0) {
                    OperateOption saveOption = OperateOption.create();
                    // The delete in save passes the same two option values.
                    saveOption.setVariableValue("isStrict", "false");
                    saveOption.setVariableValue("ishasright", "true");
                    OperationResult saveResult = OperationServiceHelper.executeOperate("save", "pmm_prodmanage",
                            entProdmanageList.toArray(new DynamicObject[0]), saveOption);
                    // When this save fails, the failure is logged at the bill's start row and no
                    // ids are cached, so save() has nothing to delete for this bill.
                    if (!saveResult.isSuccess()) {
                        logger.log(data.getStartRowIndex(),
                                ExceptionUtil.getErrorInfoDetails(saveResult.getAllErrorOrValidateInfo()));
                        continue;
                    }
                    // The successful primary keys are stored as JSON under pks in the cache of
                    // this billno; save looks them up there if this bill fails.
                    String pks = SerializationUtils.toJsonString(saveResult.getSuccessPkIds());
                    IAppCache appCache = AppCache.get(billno);
                    appCache.put("pks", pks);
                    // Restores the captured numbers and stores the objects directly again, so the
                    // saved numbers are the imported ones whatever the save operation set.
                    for (int i = 0; i < entProdmanageList.size(); i++) {
                        DynamicObject info = entProdmanageList.get(i);
                        info.set("number", entProdNumberList.get(i));
                    }
                    SaveServiceHelper.save(entProdmanageList.toArray(new DynamicObject[0]));

                }
            }
        }

    }

    /**
     * Runs the framework save first, then deletes the cached products of every bill reported as
     * failed. Nothing is rolled back when the result has no data or isSuccess was cleared.
     */
    @Override
    protected ApiResult save(List<ImportBillData> rowdatas, ImportLogger logger) {
        ApiResult result = super.save(rowdatas, logger);
        if (null != result.getData() && isSuccess) {
            List<Map<String, Object>> billResults = (List<Map<String, Object>>) result.getData();
            // One result per bill, in the order of rowdatas: the goods of each bill that failed
            // are deleted, found under that bill's billno.
            for (int i = 0; i < billResults.size(); i++) {
                if ((boolean) billResults.get(i).get("success")) {
                    continue;
                }
                // Result i belongs to rowdatas i, so this billno is the same key beforeSave used
                // when caching.
                IAppCache appCache = AppCache.get(String.valueOf(rowdatas.get(i).getData().get("billno")));
                String pks = appCache.get("pks", String.class);
                // No cached ids means beforeSave created no products for this bill.
                if (pks == null) {
                    continue;
                }
                // Each id is turned into a long through its text form, whatever numeric type the
                // JSON parse produced.
                List<Object> pkList = SerializationUtils.fromJsonString(pks, List.class);
                List<Long> pkLongList = new ArrayList<>(1024);
                for (Object id : pkList) {
                    pkLongList.add(Long.parseLong(String.valueOf(id)));
                }
                OperateOption saveOption = OperateOption.create();
                saveOption.setVariableValue("isStrict", "false");
                saveOption.setVariableValue("ishasright", "true");
                OperationResult deleteResult = OperationServiceHelper.executeOperate("delete", "pmm_prodmanage",
                        pkLongList.toArray(), saveOption);
                // A failed delete is only logged, and the import result is returned unchanged.
                if (!deleteResult.isSuccess()) {
                    log.error(ExceptionUtil.getErrorInfoDetails(deleteResult.getAllErrorOrValidateInfo()));
                }
                // The entry is removed whether the delete succeeded or not, so a later import with
                // the same billno cannot pick up these ids.
                appCache.remove("pks");
            }
        }
        return result;
    }

    /**
     * 创建商城商品实体
     */
    private DynamicObject createEntProdmanage(Map<String, Object> row, long bizpartner, long cur, long supId,
            Long org) {
        // Builds an unsaved product. The name falls back to the goods number when no name is
        // given, so goods {number G7} is named G7. Fixed values mark it staged (status A) and
        // enabled.
        DynamicObject entGood = ORM.create().newDynamicObject("pmm_prodmanage");
        if (null != row.get("goods")) {
            Map<String, Object> goodsMap = (Map<String, Object>) row.get("goods");
            if (null == goodsMap.get("name")) {
                entGood.set("name", goodsMap.get("number"));
            } else {
                entGood.set("name", goodsMap.get("name"));
            }
            entGood.set("number", goodsMap.get("number"));
        }
        entGood.set("barcode", row.get("barcode"));
        entGood.set("taxtype", "1");
        Object goodsprice = row.get("price");
        // 单价
        if (null != goodsprice) {
            entGood.set("price", new BigDecimal(String.valueOf(goodsprice)));
        }
        Object goodstaxprice = row.get("taxprice");
        // A tax price overrides price too, so both fields hold the tax-inclusive value; the row's
        // price is kept only when taxprice is absent.
        if (null != goodstaxprice) {
            entGood.set("taxprice", new BigDecimal(String.valueOf(goodstaxprice)));
            entGood.set("price", new BigDecimal(String.valueOf(goodstaxprice)));
        }
        // Unit and class are resolved to ids by number or name, and a lookup that returns 0 leaves
        // the field unset.
        if (null != row.get("unit")) {
            Long bdVal = getBdVal(row, "unit", "bd_measureunits");
            if (bdVal != 0) {
                entGood.set("unit", bdVal);
            }
        }

        if (null != row.get("class")) {
            Long bdVal = getBdVal(row, "class", "mdr_goodsclass");
            if (bdVal != 0) {
                entGood.set("category", bdVal);
            }
        }
        String goodremark = "";
        if (null != goodremark) {
            entGood.set("remark", goodremark);
        }
        entGood.set("origin", "2");
        entGood.set("status", "A");
        entGood.set("enable", "1");
        entGood.set("mallstatus", "F");
        entGood.set("source", "1");
        entGood.set("standard", Long.parseLong("944841720602823680"));
        entGood.set("creator_id", RequestContext.get().getCurrUserId());
        // 供应商为供应商门户用户 则获取租户是门户用户
        if (null == RequestContext.get().getBizPartnerId()) {
            // Outside a partner session, the partner comes from the stored request.
            entGood.set("bizpartner", bizpartner);
        } else {
            entGood.set("bizpartner", RequestContext.get().getBizPartnerId());
        }
        entGood.set("supplier_id", supId);
        // 创建组织
        entGood.set("createorg", org);
        // 币别
        entGood.set("curr", cur);
        return entGood;
    }

    /**
     * Returns the id of the first bdName record whose number equals the row's number or whose name
     * equals its name. It returns 0 when both are missing or nothing matches, and callers check
     * that the column value is non-null before calling.
     */
    private Long getBdVal(Map<String, Object> row, String columName, String bdName) {
        Map<String, Object> unitMap = (Map<String, Object>) row.get(columName);
        Object unitNumber = unitMap.get("number");
        Object unitName = unitMap.get("name");
        if (null == unitName && null == unitNumber) {
            return 0L;
        }
        QFilter bdQfilter = new QFilter("number", "=", unitNumber);
        bdQfilter.or(new QFilter("name", "=", unitName));
        DynamicObjectCollection bdCol = QueryServiceHelper.query(bdName, "id,number", bdQfilter.toArray());
        if (bdCol.size() > 0) {
            return bdCol.get(0).getLong("id");
        }
        return 0L;
    }

}
