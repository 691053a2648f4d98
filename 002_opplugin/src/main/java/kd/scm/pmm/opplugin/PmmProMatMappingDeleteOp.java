/*
 * When product-material mapping rows are deleted, clears or redirects the mapping recorded on the
 * affected products in pmm_prodmanage and republishes their sold pool entries. Each deleted row
 * names either a product or, when no product is set, a category. Products are loaded for both
 * kinds; category-level rows are processed first, and their results then steer how product-level
 * rows are handled. All changed products are gathered in one map keyed by product id and updated
 * together, and their ids drive a soldpublish operation on the pmm_prodpool rows currently sold.
 */
package kd.scm.pmm.opplugin;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.scm.common.util.CommonUtil;
import kd.scm.malcore.enums.MallStatusEnum;

public class PmmProMatMappingDeleteOp extends AbstractOperationServicePlugIn {

    private static final Log log = LogFactory.getLog(PmmProMatMappingDeleteOp.class);
    public static final String GOODS = "goods";
    public static final String CATEGORY = "category";
    public static final String MATERIAL = "material";
    public static final String PRODMATMAPPING = "prodmatmapping";
    public static final String PMM_PRODMATMAPPING = "pmm_prodmatmapping";
    public static final String PRODMATMAPPINGSTATUS = "prodmatmappingstatus";
    public static final String PRODMATMAPPINGTYPE = "prodmatmappingtype";
    public static final String PMM_PRODMANAGE = "pmm_prodmanage";
    private static final long ES_GOODS_ID = 1560871593289408512L;

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        // Adds the mapping-row fields read in beginOperationTransaction, so the deleted entities
        // carry their goods and category references.
        List<String> fieldKeys = e.getFieldKeys();
        fieldKeys.add(GOODS);
        fieldKeys.add(CATEGORY);
        fieldKeys.add(MATERIAL);
        fieldKeys.add("ecgoods");
    }

    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
        DynamicObject[] dataEntities = e.getDataEntities();
        HashMap<Long, DynamicObject> saveDynHashMap = new HashMap<>();
        // Ids of products named directly by deleted rows; categoryList holds the categories of
        // rows that name no product.
        List<Long> goodsList = new ArrayList<>(dataEntities.length * 2);
        List<Long> categoryList = new ArrayList<>(dataEntities.length * 2);
        // Collects every product whose mapping was cleared or redirected; prod-level products left
        // untouched by a category delete are not added.
        Set<Long> publishProdIds = new HashSet<>(dataEntities.length);
        for (DynamicObject dynamicObject : dataEntities) {
            getIdList(goodsList, categoryList, dynamicObject);
        }
        String properties = "id,prodmatmapping,prodmatmappingstatus,category,prodmatmappingtype";
        DynamicObject[] goodsDyn = BusinessDataServiceHelper.load(PMM_PRODMANAGE, properties, new QFilter[]{new QFilter("id", QCP.in, goodsList)});
        // Every product in a deleted category is loaded, not only products named in the batch.
        DynamicObject[] categoriesDyn = BusinessDataServiceHelper.load(PMM_PRODMANAGE, properties, new QFilter[]{new QFilter(CATEGORY, QCP.in, categoryList)});

        // Fills saveDynHashMap with the changed products and publishProdIds with those to
        // republish.
        synGoodsManageMapping(goodsDyn, categoriesDyn, saveDynHashMap, publishProdIds);

        Collection<DynamicObject> values = saveDynHashMap.values();
        int size = values.size();
        ArrayList<DynamicObject> dynamicObjects = new ArrayList<>(values);
        DynamicObject[] saveDyn = dynamicObjects.toArray(new DynamicObject[size]);
        // One update writes every collected product; a product touched by both a category row and
        // a product row appears once because the map is keyed by id.
        SaveServiceHelper.update(saveDyn);

        // 取消寻源商品池相关联的物料信息
        QFilter qFilterProdPool = new QFilter("goods", QCP.in, publishProdIds);
        // Only pool rows whose mallstatus equals MallStatusEnum.SOLD are republished; rows with
        // other statuses are left as they are.
        qFilterProdPool.and("mallstatus", QCP.equals, MallStatusEnum.SOLD.getVal());
        DynamicObjectCollection prodPools = QueryServiceHelper.query("pmm_prodpool", "id", qFilterProdPool.toArray());
        List<Long> prodPoolIds = prodPools.stream().map(dynamicObject1 -> dynamicObject1.getLong("id")).collect(Collectors.toList());
        if (!prodPoolIds.isEmpty()) {
            // The soldpublish operation runs with ishasright true and isStrict false, and its
            // result is passed to CommonUtil.check.
            OperateOption option = OperateOption.create();
            option.setVariableValue("ishasright", String.valueOf(true));
            option.setVariableValue("isStrict", String.valueOf(false));
            CommonUtil.check(OperationServiceHelper.executeOperate("soldpublish", "pmm_prodpool", prodPoolIds.toArray(), option));
        }
    }

    private void getIdList(List<Long> goodsList, List<Long> categoryList, DynamicObject dynamicObject) {
        DynamicObject good = dynamicObject.getDynamicObject(GOODS);
        DynamicObject category = dynamicObject.getDynamicObject(CATEGORY);
        // A row with a product is treated as product-level even if it also has a category; the
        // category is used only when goods is empty.
        if (good != null) {
            goodsList.add((Long) good.getPkValue());
        } else if (category != null) {
            categoryList.add((Long) category.getPkValue());
        }
    }


    private void  synGoodsManageMapping(DynamicObject[] goodsDyn, DynamicObject[] categoriesDyn, Map<Long, DynamicObject> saveDynHashMap, Set<Long> publishProdIds) {
        // Category-level deletions go first, so the products they touch are already in
        // saveDynHashMap when product-level rows are checked.
        if (categoriesDyn != null && categoriesDyn.length > 0) {
            for (DynamicObject prodmanageDyn : categoriesDyn) {
                synGoodsSortManageMapping(prodmanageDyn, saveDynHashMap, publishProdIds);
            }
        }

        if (goodsDyn != null) {
            List<Long> categoryMappingList = new ArrayList<>(goodsDyn.length * 2);
            Map<Long, List<DynamicObject>> categoryGoodMap = new HashMap<>(goodsDyn.length*2);
            for (DynamicObject good : goodsDyn) {
                // A product already handled by a category delete in this batch is cleared
                // outright, even if the category pass kept it as a prod-level mapping.
                if (saveDynHashMap.containsKey((Long) good.getPkValue())) {
                    cleanProdMapping(good, saveDynHashMap, publishProdIds);
                } else {
                    // Otherwise the product is grouped under its category, to be moved onto a
                    // remaining category-level mapping if one exists.
                    Long categoryId = (Long) good.getDynamicObject(CATEGORY).getPkValue();
                    categoryMappingList.add(categoryId);
                    List<DynamicObject> goodsList = categoryGoodMap.computeIfAbsent(categoryId, k -> new ArrayList<>());
                    goodsList.add(good);
                }
            }
            // Only mappings in categoryMappingList are queried, so mapping rows in the same delete
            // batch may still be returned. If several mappings share one category, the first one
            // read maps its products and the later ones find the category already removed below.
            DynamicObjectCollection categoryMapping = QueryServiceHelper.query(PMM_PRODMATMAPPING, "id,category", new QFilter[]{new QFilter(CATEGORY, QCP.in, categoryMappingList)});
            if (categoryMapping != null) {
                for (DynamicObject category : categoryMapping) {
                    List<DynamicObject> goodsList = categoryGoodMap.get(category.getLong(CATEGORY));
                    if (goodsList == null) {
                        continue;
                    }
                    for (DynamicObject goods : goodsList) {
                        // The product now points at the category mapping's id with type category;
                        // for example, product 7 in category 3 whose own mapping is deleted is
                        // redirected to the mapping row for category 3.
                        goods.set(PRODMATMAPPING, category.getLong("id"));
                        goods.set(PRODMATMAPPINGTYPE, CATEGORY);
                        saveDynHashMap.put(goods.getLong("id"), goods);
                        publishProdIds.add(goods.getLong("id"));
                    }
                    categoryGoodMap.remove(category.getLong(CATEGORY));
                }
            }
            // Products whose category has no mapping row left are cleared.
            if (categoryGoodMap.size() > 0) {
                for (Map.Entry<Long, List<DynamicObject>> dynMapping : categoryGoodMap.entrySet()) {
                    List<DynamicObject> dynamicObjectList = dynMapping.getValue();
                    for (DynamicObject dynamicObject : dynamicObjectList) {
                        cleanProdMapping(dynamicObject, saveDynHashMap, publishProdIds);
                    }
                }
            }
        }
    }

    private void synGoodsSortManageMapping(DynamicObject prodmanageDyn, Map<Long, DynamicObject> saveDynHashMap, Set<Long> publishProdIds) {
        // 需要清除映射关系
        Long dynId = (Long) prodmanageDyn.getPkValue();
        String prodmatmappingtype = prodmanageDyn.getString(PRODMATMAPPINGTYPE);
        // Products mapped at product level (type prod) keep their mapping when only their
        // category's mapping is deleted; they still go into the save map but not into
        // publishProdIds.
        if ("prod".equals(prodmatmappingtype)) {
            // 商品级别单独处理
            saveDynHashMap.put(dynId, prodmanageDyn);
            return;
        }
        cleanProdMapping(prodmanageDyn, saveDynHashMap, publishProdIds);
    }

    private void cleanProdMapping(DynamicObject dynamicObject, Map<Long, DynamicObject> saveDynHashMap, Set<Long> publishProdIds) {
        // Clears the mapping by setting the id to 0, the status to "0" and the type to empty, then
        // records the product both for saving and for republishing.
        dynamicObject.set(PRODMATMAPPING, 0L);
        dynamicObject.set(PRODMATMAPPINGSTATUS, "0");
        dynamicObject.set(PRODMATMAPPINGTYPE, "");
        saveDynHashMap.put((Long) dynamicObject.getPkValue(), dynamicObject);
        publishProdIds.add(dynamicObject.getLong("id"));
    }
}
