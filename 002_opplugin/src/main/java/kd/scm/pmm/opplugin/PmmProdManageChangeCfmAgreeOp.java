/*
 * When product change bills are confirmed as agreed, applies their changes to the products in
 * pmm_prodmanage. beginOperationTransaction groups the bills by product id, loads all affected
 * products in one query, and calls chgEffect once per bill. chgEffect updates the product in
 * memory, marks the bill confirmed, and records in the shared spuAndProdMap any product whose
 * change touches its SPU. Back in beginOperationTransaction, the products are saved, synced to the
 * search index and have their pool rows published with soldpublish. Then the bills are saved, and
 * finally the recorded products are taken out of each SPU's goods map.
 */
package kd.scm.pmm.opplugin;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.scm.common.fulltext.utils.PbdMalElasticSearchUtils;
import kd.scm.common.store.SRMStoreDataTraceHelper;
import kd.scm.common.util.CommonUtil;
import kd.scm.common.util.DynamicObjectUtil;
import kd.scm.malcore.util.prodinfochange.MalProdInfoChangeUtil;
import kd.scm.malcore.util.prodinfochange.factory.MalProdInfoChangeFactory;
import kd.scm.malcore.util.prodinfochange.handle.CommonFieldChangeHandle;
import kd.scm.malcore.util.prodinfochange.handle.Impl.PicturePropChangeHandleImpl;
import kd.scm.malcore.util.prodinfochange.handle.Impl.ProdAttributeEntryChangeHandleImpl;

/**
 * 商品确认后同意单据操作插件
 */
public class PmmProdManageChangeCfmAgreeOp extends AbstractOperationServicePlugIn {
    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        // These are the bill fields that chgEffect and the change handles receive: the product
        // link, confirmation fields, every change-detail column, and the old and new thumbnail and
        // four picture fields.
        List<String> fieldKeys = e.getFieldKeys();
        fieldKeys.add("prod");
        fieldKeys.add("srcdata");
        fieldKeys.add("cfmstatus");
        fieldKeys.add("cfmdate");
        fieldKeys.add("cfm");
        //变更明细
        fieldKeys.add("entryentity.chgfield");
        fieldKeys.add("entryentity.oldvalue");
        fieldKeys.add("entryentity.newvalue");
        fieldKeys.add("entryentity.fieldname");
        fieldKeys.add("entryentity.infotype");
        fieldKeys.add("entryentity.basedataid");
        fieldKeys.add("entryentity.entryname");
        fieldKeys.add("entryentity.srcbillentryid");
        fieldKeys.add("entryentity.entryseq");
        //缩略图
        fieldKeys.add("oldthumbnail");
        fieldKeys.add("thumbnail");
        //九宫格图片
        fieldKeys.add("oldpicture1");
        fieldKeys.add("picture1");
        fieldKeys.add("oldpicture2");
        fieldKeys.add("picture2");
        fieldKeys.add("oldpicture3");
        fieldKeys.add("picture3");
        fieldKeys.add("oldpicture4");
        fieldKeys.add("picture4");
    }

    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
        DynamicObject[] dynamicObjects = e.getDataEntities();
        Map<Long, List<DynamicObject>> prodIdAndDynMap = new HashMap<>(dynamicObjects.length);
        // Holds one id per bill, so a product changed by two bills appears twice here; this list
        // feeds the search sync.
        List<Long> prodIds = new ArrayList<>(dynamicObjects.length);
        for (DynamicObject dynamicObject : dynamicObjects) {
            // Several change bills for the same product are all kept, and applied in batch order.
            prodIdAndDynMap.computeIfAbsent(dynamicObject.getLong("prod_id"), k -> new ArrayList<>()).add(dynamicObject);
            prodIds.add(dynamicObject.getLong("prod_id"));
        }
        // Filters on the distinct product ids from the map's key set.
        QFilter qFilter = new QFilter("id", QCP.in, prodIdAndDynMap.keySet());
        String selectFields = DynamicObjectUtil.getSelectfields("pmm_prodmanage", false);//动态获取业务字段
        // Appends the attribute-entry and protocol-entry fields to the dynamically built business
        // field list, so the loaded products also carry those entry rows.
        DynamicObject[] prods = BusinessDataServiceHelper.load("pmm_prodmanage", selectFields + ",prodattributeentry.seq,prodattributeentry.prodattribute,prodattributeentry.prodattributevalue,prodattributeentry.attributeremark,protocolentry.prodpool,protocolentry.protocol", qFilter.toArray());
        Map<String, Set<Long>> spuAndProdMap = new HashMap<>(prods.length);
        // A bill whose product is not returned by the load is never passed to chgEffect, so its
        // confirmation fields stay as they were, although it is still saved below.
        for (DynamicObject prod : prods) {
            //商品信息生效赋值
            for (DynamicObject chgDyn : prodIdAndDynMap.get(prod.getLong("id"))) {
                chgEffect(chgDyn, prod, spuAndProdMap);
            }
        }
        //保存商品数据
        SRMStoreDataTraceHelper.saveStoreData(prods);
        // The search sync is skipped when there are no bills.
        if(!prodIds.isEmpty()){
            //商品同步到es
            PbdMalElasticSearchUtils.MalGoodsBatchSync("pmm_prodmanage", prodIds);
        }
        //上架新的商品
        OperateOption option = OperateOption.create();
        option.setVariableValue("ignoreValidation", String.valueOf(Boolean.TRUE));
        option.setVariableValue("ishasright", String.valueOf(Boolean.TRUE));
        QFilter qFilter1 = new QFilter("goods", QCP.in, prodIdAndDynMap.keySet());
        // Finds pmm_prodpool rows whose goods field is any changed product; every row found is
        // published through soldpublish with validation ignored.
        DynamicObjectCollection prodPools = QueryServiceHelper.query("pmm_prodpool", "id", qFilter1.toArray());
        Object[] prodPoolIds = prodPools.stream().map(prodPool -> prodPool.getLong("id")).toArray();
        OperationResult operationResult1 = OperationServiceHelper.executeOperate("soldpublish", "pmm_prodpool", prodPoolIds, option);
        // The publish result is checked before the bills are saved.
        CommonUtil.check(operationResult1);
        // Persists the confirmation status, date and user that chgEffect set on each bill.
        SaveServiceHelper.save(dynamicObjects);
        // SPU maintenance runs only if at least one change affected an SPU.
        if(!spuAndProdMap.isEmpty()){
            QFilter qFilter2 = new QFilter("number", QCP.in, spuAndProdMap.keySet());
            DynamicObject[] spus = BusinessDataServiceHelper.load("pmm_spu", "number,spuskumapentry.goods", qFilter2.toArray());
            for (DynamicObject spu : spus) {
                Set<Long> spuProdIds = spuAndProdMap.get(spu.getString("number"));
                DynamicObjectCollection entry = spu.getDynamicObjectCollection("spuskumapentry");
                // Drops the map rows whose goods_id is among the products recorded for this SPU.
                // For example, if SPU S1 maps goods 10, 11 and 12 and the set holds {11}, the rows
                // for 10 and 12 remain.
                entry.removeIf(next -> spuProdIds.contains(next.getLong("goods_id")));
            }
            SRMStoreDataTraceHelper.saveStoreData(spus);
        }
    }

    /**
     * 生效赋值
     *
     * @param chgDyn 变更申请单
     * @param prod 商品
     * @param spuAndProdMap SPU编码与需摘除商品的映射
     */
    private void chgEffect(DynamicObject chgDyn, DynamicObject prod, Map<String, Set<Long>> spuAndProdMap) {
        // Each change row is handled by its entryname. A blank entryname marks a basic field,
        // handled row by row through the handle chosen by infotype. "prodattributeentry" only
        // raises a flag, and any other entryname is skipped in this loop.
        DynamicObjectCollection entryEntity = chgDyn.getDynamicObjectCollection("entryentity");
        //遍历处理变更信息
        boolean attributeChange = false;
        for (DynamicObject entry : entryEntity) {
            if(StringUtils.isBlank(entry.getString("entryname"))){
                //处理基础信息字段的变更
                CommonFieldChangeHandle fieldChangeHandle = MalProdInfoChangeFactory.getFieldChangeHandleByInfoType(entry.getString("infotype"));
                fieldChangeHandle.changeEffectUpdateProd(entry, prod);
            }else if("prodattributeentry".equals(entry.getString("entryname"))){
                //商品属性分录变化标识
                attributeChange = true;
            }
        }
        // The attribute handle runs once per bill on the whole bill, however many attribute rows
        // changed.
        if(attributeChange){
            //处理商品属性分录的变更
            CommonFieldChangeHandle fieldChangeHandle = new ProdAttributeEntryChangeHandleImpl();
            fieldChangeHandle.changeEffectUpdateProd(chgDyn,prod);
        }
        //处理商品图片的变更
        CommonFieldChangeHandle fieldChangeHandle = new PicturePropChangeHandleImpl();
        fieldChangeHandle.changeEffectUpdateProd(chgDyn,prod);
        //判断该商品信息变更是否影响SPU，若影响，则摘掉SPU
        //是否是影响商城字段的变更
        if(MalProdInfoChangeUtil.checkAttributeChangeInfluenceSPU(chgDyn)){
            // The product's current spunumber must be read into the map before it is cleared. For
            // example, product 10 with spunumber "S1" adds 10 to the set for key "S1", and its
            // spunumber then becomes null.
            Set<Long> prodIds = spuAndProdMap.computeIfAbsent(prod.getString("spunumber"), s -> new HashSet<>());
            prodIds.add(prod.getLong("id"));
            prod.set("spunumber",null);
        }
        //赋值变更申请单中的确认状态
        chgDyn.set("cfmstatus", "B");
        chgDyn.set("cfmdate", TimeServiceHelper.now());
        chgDyn.set("cfm", RequestContext.get().getCurrUserId());
    }

}
