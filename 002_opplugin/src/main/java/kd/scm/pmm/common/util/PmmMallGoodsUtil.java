/*
 * Maintenance helpers for downloaded platform goods in pmm_mallgoods and for the platform's
 * integration link. They delete goods by platform, hand goods ids to a business service that syncs
 * them into goods management, copy admission credentials to isc_database_link, and remove goods
 * with duplicate numbers. Each method works on its own, filtering on the goods' source field or on
 * the admission's platform.
 */
package kd.scm.pmm.common.util;

import java.security.GeneralSecurityException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.scm.common.util.AESUtil;
import kd.scm.common.util.CommonUtil;

/**
 * 采购商品池中已下载的电商平台商品（pmm_mallgoods）的维护
 */
public final class PmmMallGoodsUtil {

    private static final String PMM_MALLGOODS = "pmm_mallgoods";

    private PmmMallGoodsUtil() {
    }

    /**
     * 删除已下载的商品：选了商品时删所选商品中属于该平台的，没选时删该平台的全部商品；没有平台时不删
     */
    public static void delDownloadGoods(List<Object> goodsIds, String platform) {
        // A blank platform returns early, so the delete is never issued without the source filter.
        if (StringUtils.isBlank(platform)) {
            return;
        }
        QFilter filter = new QFilter("source", "=", platform);
        // An empty id list widens the delete to every goods of the platform; goodsIds must not be
        // null.
        if (!goodsIds.isEmpty()) {
            filter.and(new QFilter("id", "in", goodsIds));
        }
        DeleteServiceHelper.delete(PMM_MALLGOODS, filter.toArray());
    }

    /**
     * 更新商品：按编码找到该平台的商品，把它们的当前信息同步到商品管理
     */
    public static void updateMallGoods(String platform, List<Object> goodsNumbers) {
        QFilter filter = new QFilter("source", "=", platform == null ? "" : platform);
        // Goods are matched by number within the platform, but ids rather than numbers are passed
        // on.
        filter.and(new QFilter("number", "in", goodsNumbers));
        Set<Long> goodsIds = new HashSet<>(goodsNumbers.size());
        for (DynamicObject goods : QueryServiceHelper.query(PMM_MALLGOODS, "id", filter.toArray())) {
            goodsIds.add(goods.getLong("id"));
        }
        if (!goodsIds.isEmpty()) {
            // The sync runs through the scm/mal MallGoodsService call with the id set as its only
            // argument, and is skipped when nothing matched.
            DispatchServiceHelper.invokeBizService("scm", "mal", "MallGoodsService", "syncEcGoodsToGoodsManage",
                    new Object[] {goodsIds});
        }
    }

    /**
     * 更新电商平台的集成方案：已开通的接入企业资料（pmm_ecadmit）把应用标识、密钥和第一行商城账号、密码
     * 写到其初始化配置所指的集成云数据源连接（isc_database_link）
     */
    public static void updateEcIscSchema(String platform) {
        DynamicObject[] ecAdmits = BusinessDataServiceHelper.load("pmm_ecadmit",
                "id,platform,openstatus,client_id,client_secret,initconfig,entryentity.mallaccount,entryentity.mallpwd",
                new QFilter("platform", "=", platform).and(new QFilter("openstatus", "=", "2")).toArray());
        List<DynamicObject> links = new ArrayList<>(ecAdmits.length);
        for (DynamicObject ecAdmit : ecAdmits) {
            DynamicObject config = ecAdmit.getDynamicObject("initconfig");
            long dataSourceId = config == null ? 0L : config.getLong("datasource.id");
            // An admission without an init config or data source gets id 0 and is skipped without
            // any load.
            DynamicObject link = dataSourceId == 0L ? null : BusinessDataServiceHelper.loadSingle(dataSourceId, "isc_database_link");
            if (link == null) {
                continue;
            }
            link.set("appid", ecAdmit.get("client_id"));
            link.set("appsecret", ecAdmit.get("client_secret"));
            // The secret goes to both appsecret and appsecret_new; the password below is written
            // to both password and newpwd in the same way.
            link.set("appsecret_new", ecAdmit.get("client_secret"));
            DynamicObjectCollection accounts = ecAdmit.getDynamicObjectCollection("entryentity");
            if (!accounts.isEmpty()) {
                // Only the first account row is used; any later rows are ignored.
                String password = accounts.get(0).getString("mallpwd");
                try {
                    password = AESUtil.decryptToStringNew(password);
                } catch (GeneralSecurityException | RuntimeException e) {
                    // 解密失败时使用原值
                }
                link.set("user", accounts.get(0).getString("mallaccount"));
                link.set("password", password);
                link.set("newpwd", password);
            }
            links.add(link);
        }
        if (links.isEmpty()) {
            return;
        }
        // The links are saved through the save operation with PmmServiceUtil.option(), and the
        // result is passed to CommonUtil.check.
        CommonUtil.check(OperationServiceHelper.executeOperate("save", "isc_database_link",
                links.toArray(new DynamicObject[0]), PmmServiceUtil.option()));
    }

    /**
     * 清理重复商品：该平台编码相同的商品只保留id最小的一条
     */
    public static void cleanDuplicateItems(String platform) {
        Set<String> numbers = new HashSet<>(16);
        List<Object> duplicateIds = new ArrayList<>(16);
        for (DynamicObject goods : QueryServiceHelper.query(PMM_MALLGOODS, "id,number",
                new QFilter("source", "=", platform).toArray(), "id")) {
            // Set.add returns false for a number already seen, which marks the row as a duplicate.
            if (!numbers.add(goods.getString("number"))) {
                duplicateIds.add(goods.getLong("id"));
            }
        }
        if (!duplicateIds.isEmpty()) {
            DeleteServiceHelper.delete(PMM_MALLGOODS, new QFilter("id", "in", duplicateIds).toArray());
        }
    }
}
