/*
 * Fails product-audit rows created from a pmm_goodsrulelog record unless that record is still in
 * deal status "A". Source ids from all bills are gathered first and queried in one batch, and the
 * ids returned form the set of acceptable logs. A second pass over the same rows then reports each
 * row with goods whose log is not in that set, one message per row.
 */
package kd.scm.pmm.opplugin.validator;

import java.util.HashSet;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 来源为商品巡检日志的分录校验：关联的巡检日志须为未处理状态
 */
public class PmmProdAuditSrcBillValidator extends AbstractValidator {

    /**
     * Adds the source type, source id and goods fields read below to the properties requested for
     * validation.
     */
    @Override
    public Set<String> preparePropertys() {
        Set<String> propertys = super.preparePropertys();
        propertys.add("entryentity.srcbilltype");
        propertys.add("entryentity.srcbillid");
        propertys.add("entryentity.goods.id");
        propertys.add("entryentity.goods.number");
        return propertys;
    }

    @Override
    public void validate() {
        ExtendedDataEntity[] dataEntities = getDataEntities();
        Set<Long> srcBillIds = new HashSet<>(16);
        for (ExtendedDataEntity extendedDataEntity : dataEntities) {
            DynamicObject dataEntity = extendedDataEntity.getDataEntity();
            DynamicObjectCollection entryCols = dataEntity.getDynamicObjectCollection("entryentity");
            for (DynamicObject row : entryCols) {
                String srcBillId = row.getString("srcbillid");
                String srcBillType = row.getString("srcbilltype");
                // A non-numeric srcbillid makes Long.parseLong throw here; rows without goods
                // still add their id but are never reported.
                if ("pmm_goodsrulelog".equals(srcBillType) && !StringUtils.isEmpty(srcBillId)) {
                    srcBillIds.add(Long.parseLong(srcBillId));
                }
            }
        }
        // With no log-sourced rows, nothing is queried and no error is added.
        if (srcBillIds.size() > 0) {
            QFilter qFilter = new QFilter("id", "in", srcBillIds);
            qFilter.and(new QFilter("dealstatus", "=", "A"));
            DynamicObjectCollection goodRuleLogs = QueryServiceHelper.query("pmm_goodsrulelog", "id", qFilter.toArray());
            Set<String> goodRuleLogIds = new HashSet<>(16);
            for (DynamicObject logInfo : goodRuleLogs) {
                // Ids are kept as strings because they are matched against the row's srcbillid
                // text; a log that is not returned, whether absent or in another deal status,
                // leaves its rows unmatched.
                goodRuleLogIds.add(logInfo.getString("id"));
            }
            for (ExtendedDataEntity extendedDataEntity : dataEntities) {
                DynamicObject dataEntity = extendedDataEntity.getDataEntity();
                DynamicObjectCollection entryCols = dataEntity.getDynamicObjectCollection("entryentity");
                for (DynamicObject row : entryCols) {
                    String srcBillId = row.getString("srcbillid");
                    String srcBillType = row.getString("srcbilltype");
                    if (null != row.get("goods") && "pmm_goodsrulelog".equals(srcBillType) && !StringUtils.isEmpty(srcBillId) && !goodRuleLogIds.contains(srcBillId)) {
                        String msg = ResManager.loadKDString("商品{0}关联的商品巡检日志已处理或者已作废。",
                                "PmmProdAuditSrcBillValidator_0", "scm-pmm-opplugin",
                                row.getString("goods.number"));
                        this.addErrorMessage(extendedDataEntity, msg);
                    }
                }
            }
        }
    }
}
