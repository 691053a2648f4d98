/*
 * Supports confirming supplier admission bills. getPmmBillForSave loads the bills, and updateSup
 * adds each bill and any changed mall supplier to a map of lists that the caller owns and saves.
 */
package kd.scm.pmm.common.util;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * 供应商入驻审核（pmm_supplieraudit）确认时的取数和供应商更新
 */
public final class PmmSupplierAuditUtil {

    /** 供应商商城状态：售卖中 */
    private static final String MALLSTATUS_SELLING = "B";

    /** 供应商商城状态：已下线 */
    private static final String MALLSTATUS_OFFLINE = "C";

    private PmmSupplierAuditUtil() {
    }

    /**
     * 取要确认并保存的入驻审核单；没有单据时返回 null
     */
    public static DynamicObject[] getPmmBillForSave(List<Long> billIds) {
        // Null input, empty input and ids that match no bill all give null rather than an empty
        // array, so callers must test for null.
        if (billIds == null || billIds.isEmpty()) {
            return null;
        }
        DynamicObject[] bills = BusinessDataServiceHelper.load("pmm_supplieraudit",
                "id,billno,biztype,supplier,org,bizpartner,group,billstatus,cfm,cfmdate,cfmstatus,suggestion",
                new QFilter("id", "in", billIds).toArray());
        return bills.length == 0 ? null : bills;
    }

    /**
     * 把确认后的单据放入 saveDynMap 的 "pmmBill" 组；同意时更新商城供应商（bd_malsupplier）并放入
     * "malSupplier" 组：业务类型 1（供应商上线）为售卖中并记下生效日期，2（供应商下线）为已下线。
     * 驳回时供应商不变。
     */
    public static void updateSup(Object supplierId, boolean isAgree, String bizType, Date currDate,
            DynamicObject billObj, Map<String, List<DynamicObject>> saveDynMap) {
        // The bill is collected before the agree check and the supplier lookup, so it is saved
        // even when rejected or when the supplier is missing.
        saveDynMap.computeIfAbsent("pmmBill", k -> new ArrayList<>(16)).add(billObj);
        if (!isAgree) {
            return;
        }
        DynamicObject malSupplier = BusinessDataServiceHelper.loadSingle(supplierId, "bd_malsupplier");
        if (malSupplier == null) {
            return;
        }
        if ("1".equals(bizType)) {
            malSupplier.set("mallstatus", MALLSTATUS_SELLING);
            malSupplier.set("malldate", currDate);
        } else if ("2".equals(bizType)) {
            malSupplier.set("mallstatus", MALLSTATUS_OFFLINE);
        } else {
            return;
        }
        // computeIfAbsent creates each group on first use, so a group is missing from the map when
        // nothing was added to it.
        saveDynMap.computeIfAbsent("malSupplier", k -> new ArrayList<>(16)).add(malSupplier);
    }
}
