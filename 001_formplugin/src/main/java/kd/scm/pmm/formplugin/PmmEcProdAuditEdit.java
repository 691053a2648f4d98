/*
 * Fills in a new listing application bill from the parameters its opener passes in. It sets the
 * business type, then passes the given goods ids to the mall service "syncEcGoodsToGoodsManage".
 * The sync runs before pmm_mallgoods is queried, so the query reads whatever the sync wrote. From
 * the query it builds one entry row per goods item whose source platform matches the first row's,
 * and sets the header platform and the matching supplier. It sets the org to the current org when
 * that org is among the user's purchase view permission orgs. afterBindData disables
 * "advconbaritemap1" for bills opened from pmm_goodsrulelog with business type "2".
 */
package kd.scm.pmm.formplugin;

import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.entity.datamodel.TableValueSetter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.scm.common.util.MalOrderUtil;
import kd.scm.common.util.OrgUtil;

/**
 * @description: 上架申请单-编辑界面
 */
public class PmmEcProdAuditEdit extends AbstractBillPlugIn {

    @Override
    public void afterCreateNewData(EventObject e) {
        Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
        // 【业务类型】赋值
        this.getModel().setValue("biztype", customParams.get("biztype"));
        // 需要加载的商品
        Object goodsIds = customParams.get("goodsids");
        Map<String, String> goodsIdLogIdMap = new HashMap<>(16);
        if (null != customParams.get("srcbillidMap")) {
            // "srcbillidMap" is a JSON object string that maps a goods id, as a string, to a
            // source bill id. It is used below to fill srcbillid on each row.
            goodsIdLogIdMap = (Map<String, String>) SerializationUtils.fromJsonString(String.valueOf(customParams.get("srcbillidMap")), Map.class);
        }
        if (!ObjectUtils.isEmpty(goodsIds)) {

            // 根据商品id同步电商商品到商品管理
            Set<Long> goodsIdSet = new HashSet<>((List<Long>) goodsIds);
            DispatchServiceHelper.invokeBizService("scm", "mal", "MallGoodsService", "syncEcGoodsToGoodsManage", new Object[]{goodsIdSet});

            String selectFields = "id,barcode,unitid.id,group.id,source,priceinfo.price,priceinfo.mallprice";
            // try-with-resources closes the DataSet even if filling the rows throws.
            try (DataSet dataSet = QueryServiceHelper.queryDataSet(RequestContext.get().getTraceId(), "pmm_mallgoods", selectFields, new QFilter[]{new QFilter("id", "in", goodsIds)}, null)) {
                // The setter collects column values by row index, and all rows are created
                // together in one batch after the loop.
                TableValueSetter valueSetter = new TableValueSetter(new String[0]);
                int index = 0;
                // platform takes the first row's source. Rows from other sources are skipped. For
                // example, sources A, B, A load rows one and three as entry indexes 0 and 1.
                String platform = "";
                // 只加载与第一条商品来源平台相同的商品
                for (Row row : dataSet) {
                    if (StringUtils.isEmpty(platform)) {
                        platform = row.getString("source");
                    }
                    if (platform.equals(row.getString("source"))) {
                        // 【商品】赋值
                        valueSetter.set("goods", row.get("id"), index);
                        // 【条形码】赋值
                        valueSetter.set("barcode", row.get("barcode"), index);
                        // 【商品单位】赋值
                        valueSetter.set("unit_id", row.get("unitid.id"), index);
                        // 【商品分类】赋值
                        valueSetter.set("class_id", row.get("group.id"), index);
                        // 【当前含税价】赋值
                        valueSetter.set("taxprice", row.get("priceinfo.price"), index);
                        // 【商城售价】赋值
                        valueSetter.set("shopprice", row.get("priceinfo.mallprice"), index);
                        // 【来源单据类型】赋值
                        if (null != customParams.get("srcbilltype")) {
                            valueSetter.set("srcbilltype", customParams.get("srcbilltype"), index);
                        }
                        // The map's keys are strings, so the id is read with getString to match
                        // them.
                        if (null != customParams.get("srcbillidMap") && goodsIdLogIdMap.containsKey(row.getString("id"))) {
                            valueSetter.set("srcbillid", goodsIdLogIdMap.get(row.getString("id")), index);
                        }
                        // index grows only for rows that are kept, so the entry rows stay
                        // contiguous with no gaps.
                        index++;
                    }
                }
                // 【来源平台】赋值
                this.getModel().setValue("platform", platform);
                // 【商家】赋值
                this.getModel().setValue("supplier", PmmEcProdAuditEdit.getEcSupplierDyn(platform));
                AbstractFormDataModel abstractModel = (AbstractFormDataModel) this.getModel();
                abstractModel.batchCreateNewEntryRow("entryentity", valueSetter);
            }
        }
        // The org is set only if the current org is one of the purchase view permission orgs for
        // this entity. Otherwise the org field keeps its default.
        List<Long> allPurViewPermissionOrgs = OrgUtil.getAllPurViewPermissionOrgs(this.getView().getEntityId());
        if (allPurViewPermissionOrgs.contains(RequestContext.get().getOrgId())) {
            getModel().setValue("org", RequestContext.get().getOrgId());
        }
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
        // 业务类型
        Object biztype = this.getModel().getValue("biztype");
        // 来源单据类型为"商品监控日志"且业务类型为"2"时，禁用advconbaritemap1
        if ("pmm_goodsrulelog".equals(customParams.get("srcbilltype")) && "2".equals(biztype)) {
            this.getView().setEnable(Boolean.FALSE, new String[]{"advconbaritemap1"});
        }
    }

    /**
     * 获取电商商家
     *
     * @param source 来源平台
     * @return 商家对应的供应商，未找到时为null
     */
    private static DynamicObject getEcSupplierDyn(String source) {
        // An id of 0 means the platform has no supplier, so nothing is loaded and null is
        // returned.
        Long supplierId = MalOrderUtil.getEcSupplierId(source);
        if (supplierId != 0L) {
            // The supplier is read from cache rather than queried each time.
            return BusinessDataServiceHelper.loadSingleFromCache(supplierId, "bd_supplier");
        }
        return null;
    }
}
