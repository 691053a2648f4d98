/*
 * After the confirm operation's transaction, reloads the selected product audit bills. It sets
 * each bill's confirmation status, confirmer and date from how many entries were approved, and
 * collects the products that the entries reference. Before anything is saved, the numbers of those
 * products are checked for duplicates in pmm_prodmanage, and a duplicate aborts with a
 * KDBizException. Otherwise the bills are saved, approved entries push their category and material
 * onto the products and into product-material mappings, and the audit bill ids are passed to the
 * product pool service's prodAuditCfm.
 */
package kd.scm.pmm.opplugin;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.args.AfterOperationArgs;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.scm.common.util.DynamicObjectUtil;
import kd.scm.common.util.ExceptionUtil;
import kd.scm.common.util.MalOrderUtil;
import kd.scm.pmm.business.model.product.ProdMatMapping;
import kd.scm.pmm.business.service.ProdMatMappingService;
import kd.scm.pmm.business.service.ProdPoolCommandService;
import kd.scm.pmm.business.service.impl.ProdMatMappingServiceImpl;
import kd.scm.pmm.business.service.impl.ProdPoolCommandServiceImpl;

public class PmmProAuditAcceptOp extends AbstractOperationServicePlugIn {
    private static final String ENTRYENTITY="entryentity";
    @Override
    public void afterExecuteOperationTransaction(AfterOperationArgs e) {
        Date currDate = TimeServiceHelper.now();
        // Product ids from every entry of every bill, approved or not; duplicates are kept, so the
        // same id can appear more than once in the later IN filter.
        List<Object> prodList = new ArrayList<>(16);
        List<Long> allBillid = new ArrayList<>(16);
        for (DynamicObject item : e.getDataEntities()) {
            allBillid.add(item.getLong("id"));
        }
        //	数据库查询
        QFilter billidFilter = new QFilter("id", QCP.in, allBillid);
        // Reloaded by id so the header and entry fields listed here are present on the objects
        // that are modified and saved below.
        DynamicObject[] bills = BusinessDataServiceHelper.load("pmm_prodaudit",
                "id,billno,biztype,billstatus,cfmstatus,cfm,cfmdate,suggestion,entryentity.goods,entryentity.material,entryentity.class,entryentity.shopprice,entryentity.taxprice,entryentity.price,entryentity.entryresult,entryentity.note",
                new QFilter[] { billidFilter });
        //循环商品审核单
        for (DynamicObject bill:bills){
            DynamicObjectCollection entries = bill.getDynamicObjectCollection(ENTRYENTITY);
            int agreeNum=0;
            for(DynamicObject entry: entries){
                // An entry counts as approved only when entryresult is the string "1"; any other
                // value, including empty, counts as not approved.
                if("1".equals(entry.getString("entryresult"))){
                    agreeNum++;
                }
                if (entry.getDynamicObject("goods") != null) {
                    Object goodid = entry.getDynamicObject("goods").getPkValue();
                    prodList.add(goodid);
                }
            }
            // All entries approved gives B, some gives C, none gives D. With 3 entries of which 2
            // are approved, 2 != 3 but 2 > 0, so C. A bill with no entries has 0 == 0 and gets B.
            if(agreeNum==entries.size()){
                bill.set("cfmstatus","B");
            }else if (agreeNum>0){
                bill.set("cfmstatus","C");
            }else {
                bill.set("cfmstatus","D");
            }
            // Every bill in the batch gets the current user and the one timestamp taken at the
            // start, so all share the same confirmation date.
            bill.set("cfm", RequestContext.get().getUserId());
            bill.set("cfmdate", currDate);
        }
        QFilter filter = new QFilter("id", QCP.in, prodList);
        QFilter[] filters = new QFilter[] { filter };
        // Only id and number are read here; these rows feed the duplicate-number check, not the
        // product update.
        DynamicObjectCollection goodObjs = QueryServiceHelper.query("pmm_prodmanage", "id,number", filters);
        // If no referenced goods are found, only the bills are saved, keeping the cfmstatus, cfm
        // and cfmdate set above; there are no goods to update or to notify the pool of.
        if (goodObjs.size() < 1) {
            SaveServiceHelper.save(bills);
            return;
        }

        //判断是否存在商品编码相同的商品，相同则直接返回报错
        if (checkHasSameNumber(goodObjs)) {
                return ;
        }
        SaveServiceHelper.save(bills);
        // 将审核页面的数据信息更新到商品信息中去
        updateProdInfo(bills);
        //	审核确认发布到订单寻源商品池
        ProdPoolCommandService prodPoolCommandService = new ProdPoolCommandServiceImpl();
        // Passes every bill id of the operation, including bills whose entries were all rejected
        // (status D).
        prodPoolCommandService.prodAuditCfm(allBillid);
    }

    /**
     * 判断是否存在商品编码相同的商品
     */
    private boolean checkHasSameNumber(DynamicObjectCollection goodObjs) {
        // Collects the distinct numbers of the referenced products and reloads every
        // pmm_prodmanage row carrying one of them, so a clash with a product outside this batch is
        // found too.
        Set<String> numbers = goodObjs.stream().map(goodObj -> goodObj.getString("number")).collect(Collectors.toSet());
        QFilter qFilter = new QFilter("number", QCP.in, numbers);
        DynamicObjectCollection prods = QueryServiceHelper.query("pmm_prodmanage", "id,number", qFilter.toArray());
        Set<String> seenNumbers = new HashSet<>(prods.size());
        StringBuilder sb = new StringBuilder();
        for (DynamicObject prod : prods) {
            // The first row with a number is recorded; each later row with the same number adds
            // one message, so a number held by three rows yields two messages.
            if (seenNumbers.contains(prod.getString("number"))) {
                String message = ResManager.loadKDString("商品编码“%s”在商品管理存在重复，请联系管理员处理。", "PmmProAuditAcceptOp_0", "scm-pmm-opplugin");
                // The wording depends on MalOrderUtil.getDefaultMalVersion(): true uses the
                // self-built product pool text, false the product management text.
                if (MalOrderUtil.getDefaultMalVersion()) {
                    message = ResManager.loadKDString("商品编码“%s”在自建商品池存在重复，请联系管理员处理。", "PmmProAuditAcceptOp_1", "scm-pmm-opplugin");
                }
                sb.append(String.format(message, prod.getString("number")));
            } else {
                seenNumbers.add(prod.getString("number"));
            }
        }
        // All messages are joined into one exception; with none, the method returns false.
        if (sb.length() > 0) {
            throw new KDBizException(sb.toString());
        }
        return false;
    }

    /**
     * Builds, from approved entries that have a product, maps from product id to category id and
     * to material id, plus the product-material pairs; a product approved in several entries keeps
     * the values of the last one read.
     */
    private void updateProdInfo(DynamicObject[] bills){
        //从商品审核单中获取最新的商品分类
        Map<Long, Long> prodIdAndCategoryIdMap = new HashMap<>();
        Map<Long, Long> prodIdAndMaterialIdMap = new HashMap<>();
        Set<ProdMatMapping> newProdMatMappingSet = new HashSet<>();
        // 循环商品审核单
        for (DynamicObject bill : bills) {
            DynamicObjectCollection entryEntity = bill.getDynamicObjectCollection(ENTRYENTITY);
            for (DynamicObject entry : entryEntity) {
                DynamicObject goods = entry.getDynamicObject("goods");
                if (goods != null && "1".equals(entry.getString("entryresult"))) {
                    prodIdAndCategoryIdMap.put(goods.getLong("id"), entry.getDynamicObject("class").getLong("id"));
                    if (entry.getDynamicObject("material") != null){
                        prodIdAndMaterialIdMap.put(goods.getLong("id"), entry.getDynamicObject("material").getLong("id"));
                        newProdMatMappingSet.add(new ProdMatMapping(goods.getLong("id"),
                                entry.getDynamicObject("material").getLong("id")));
                    }
                }
            }
        }
        ProdMatMappingService prodMatMappingService = new ProdMatMappingServiceImpl();
        // Existing mappings are looked up by the approved product ids and removed from the new
        // set, so only pairs not returned there are handed to saveProdMatMapping.
        Set<ProdMatMapping> prodMatMappings = prodMatMappingService.queryProdsByMatId(prodIdAndCategoryIdMap.keySet());
        newProdMatMappingSet.removeAll(prodMatMappings);
        prodMatMappingService.saveProdMatMapping(newProdMatMappingSet);
        // Category is set for every approved product, material only for those whose entry had one.
        updateProdCategory(prodIdAndCategoryIdMap,prodIdAndMaterialIdMap);
    }
    
    private void updateProdCategory(Map<Long, Long> prodIdAndCategoryIdMap,Map<Long, Long> prodIdAndMaterialIdMap) {
        // No approved products means nothing to load or save.
        if (prodIdAndCategoryIdMap.isEmpty()) {
            return;
        }
        //	数据库查询
        String selectFields = DynamicObjectUtil.getSelectfields("pmm_prodmanage", false);
        QFilter filter = new QFilter("id", QCP.in, prodIdAndCategoryIdMap.keySet());
        QFilter[] filters = new QFilter[] { filter };
        DynamicObject[] goodObjs = BusinessDataServiceHelper.load("pmm_prodmanage",
                        selectFields, filters);
        // 更新字段值
        for (DynamicObject prod:goodObjs){
            prod.set("category", prodIdAndCategoryIdMap.get(prod.getLong("id")));
            // Material is only overwritten when the entry had one, so an approved entry without
            // material leaves the product's existing materiel unchanged.
            if (prodIdAndMaterialIdMap.get(prod.getLong("id")) != null){
                prod.set("materiel",prodIdAndMaterialIdMap.get(prod.getLong("id")));
            }
        }
        OperateOption option = OperateOption.create();
        option.setVariableValue("ignoreValidation", String.valueOf(Boolean.TRUE));// 不进入数据包校验
        option.setVariableValue("ishasright", String.valueOf(Boolean.TRUE));// 不进入权限校验
        // Saved through the save operation rather than SaveServiceHelper, with data-package and
        // permission validation skipped through the two option variables.
        OperationResult operationResult = OperationServiceHelper.executeOperate("save","pmm_prodmanage", goodObjs,option);
        // A failed save throws a KDBizException carrying all error and validation messages joined
        // by ExceptionUtil.
        if(!operationResult.isSuccess()){
            String errorInfoDetails = ExceptionUtil.getErrorInfoDetails(operationResult.getAllErrorOrValidateInfo());
            throw new KDBizException(errorInfoDetails);
        }
    }
}
