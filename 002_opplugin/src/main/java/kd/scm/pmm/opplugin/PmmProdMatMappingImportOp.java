/*
 * Checks product-to-material mapping rows in a batch import before they are saved, and fails and
 * drops rows that break the mapping rules. beforeSave first rejects rows that fill more than one
 * of goods or mall goods, category and purchase type. It then groups the remaining rows into four
 * maps keyed by number plus "_" plus platform, and every later step shares these maps. Duplicate
 * groups fail, and so do groups whose number and platform already have a saved mapping. Goods and
 * mall goods rows are then folded into the category map under their own category, and each row's
 * material is checked against the material group mapped to that category.
 */
package kd.scm.pmm.opplugin;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.plugin.ImportLogger;
import kd.bos.form.plugin.impt.BatchImportPlugin;
import kd.bos.form.plugin.impt.ImportBillData;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.scm.common.constant.BillAssistConstant;

/**
 * Hooks the import's save step; every check runs in beforeSave after the superclass hook, and each
 * failed row is removed from billdatas and logged at its start index.
 */
public class PmmProdMatMappingImportOp extends BatchImportPlugin {
    /**
     * Joins number and platform into map keys: goods number G100 on platform JD gives G100_JD, and
     * a blank platform gives G100_. The number part is read back as the text before the first
     * underscore, so keys for one number on different platforms share it in queries.
     */
    private static final String SPLIT = "_";

    /**
     * Returns true unconditionally, without looking at the rows being imported.
     */
    protected boolean isForceBatch() {
        return true;
    }

    @Override
    protected void beforeSave(List<ImportBillData> billdatas, ImportLogger logger) {
        super.beforeSave(billdatas, logger);
        // Each of the four maps groups rows by number and platform, and a list with more than one
        // row marks a duplicate; each row adds at most one entry per map, hence the presize to the
        // row count.
        Map<String, List<ImportBillData>> goodsNumber2BillDataMap = new HashMap<>(billdatas.size());
        Map<String, List<ImportBillData>> ecGoodsNumber2BillDataMap = new HashMap<>(billdatas.size());
        Map<String, List<ImportBillData>> categoryNumber2BillDataListMap = new HashMap<>(billdatas.size());
        Map<String, List<ImportBillData>> purchaseTypeNumbers = new HashMap<>(billdatas.size());
        // Material numbers are stored as keys with null values; checkCategoryMappingValid later
        // fills in each material's group id, and a material it finds no group for keeps null.
        Map<String, Long> materialNumber2GroupMap = new HashMap<>(billdatas.size());
        // An explicit iterator lets rejected rows be removed from billdatas during the loop.
        Iterator<ImportBillData> iterator = billdatas.iterator();
        while (iterator.hasNext()) {
            ImportBillData billdata = iterator.next();

            Map<String, Object> goods = (Map<String, Object>)billdata.getData().get("goods");
            Map<String, Object> ecGoods = (Map<String, Object>)billdata.getData().get("ecgoods");
            Map<String, Object> category = (Map<String, Object>)billdata.getData().get("category");
            Map<String, Object> purchasetype = (Map<String, Object>)billdata.getData().get("purchasetype");
            Map<String, Object> material = (Map<String, Object>)billdata.getData().get("material");
            String platform = (String)billdata.getData().get("platform");
            // 平台为空时按空字符串处理
            if (StringUtils.isBlank(platform)) {
                // With an empty platform, keys of rows that have no platform end in a bare
                // underscore and match each other.
                platform = "";
            }
            // 商品、商品分类、采购类型只能填写其中一个
            if ((goods != null || ecGoods != null) && category != null || (goods != null || ecGoods != null) && purchasetype != null || category != null && purchasetype != null) {
                String msg = ResManager.loadKDString("引入失败：只能填写“商品”，“商品分类”，“采购类型”中的一个，请重新填写。", "PmmProdMatMappingImportOp_0", "scm-pmm-opplugin", new Object[0]);
                logger.log(billdata.getStartIndex(), msg).fail();
                // The row is dropped before grouping, so a rejected row never counts toward a
                // duplicate below.
                iterator.remove();
                continue;
            }
            // 根据商品编码去重
            if (goods != null ) {
                // A row with goods G100 and platform JD lands in the list under G100_JD.
                List<ImportBillData> importBillData = goodsNumber2BillDataMap.computeIfAbsent(goods.get("number")+SPLIT+platform, k -> new ArrayList<>());
                importBillData.add(billdata);
            }
            if (ecGoods != null) {
                List<ImportBillData> importBillData = ecGoodsNumber2BillDataMap.computeIfAbsent(ecGoods.get("number")+SPLIT+platform, k -> new ArrayList<>());
                importBillData.add(billdata);
            }
            // 根据商品分类去重
            if (category != null) {
                List<ImportBillData> importBillData = categoryNumber2BillDataListMap.computeIfAbsent(category.get("number")+SPLIT+platform, k -> new ArrayList<>());
                importBillData.add(billdata);
            }
            // 根据采购类型去重
            if (purchasetype != null) {
                List<ImportBillData> importBillData = purchaseTypeNumbers.computeIfAbsent(purchasetype.get("number")+SPLIT + platform, k -> new ArrayList<>());
                importBillData.add(billdata);
            }

            if (material != null) {
                materialNumber2GroupMap.put((String)material.get("number"), null);
            }
        }
        // 根据商品编码去重
        removeRepetitionData(billdatas, goodsNumber2BillDataMap, logger,
            ResManager.loadKDString("引入失败：商品.商品编码[%s]存在多条数据重复关联，请调整一个商品只能关联一个物料。", "PmmProdMatMappingImportOp_1",
                "scm-pmm-opplugin"));
        // Mall goods are checked in their own map, so the same number under goods on one row and
        // under ecgoods on another is not a duplicate across the two.
        removeRepetitionData(billdatas, ecGoodsNumber2BillDataMap, logger,
            ResManager.loadKDString("引入失败：商品.商品编码[%s]存在多条数据重复关联，请调整一个商品只能关联一个物料。", "PmmProdMatMappingImportOp_1",
                "scm-pmm-opplugin"));
        // 根据商品分类去重
        removeRepetitionData(billdatas, categoryNumber2BillDataListMap, logger,
            ResManager.loadKDString("引入失败：商品分类.分类编码[%s]存在多条数据重复关联，请调整一个商品分类只能关联一个物料。", "PmmProdMatMappingImportOp_2",
                "scm-pmm-opplugin"));
        // 根据采购类型去重
        removeRepetitionData(billdatas, purchaseTypeNumbers, logger,
                ResManager.loadKDString("引入失败：采购类型[%s]存在多条数据重复关联，请调整一个采购类型只能关联一个物料。", "PmmProdMatMappingImportOp_3",
                        "scm-pmm-opplugin"));

        // 不可重复
        removeHasMappingData(billdatas, goodsNumber2BillDataMap, logger, "goods.number",
            ResManager.loadKDString("引入失败：商品.商品编码[%s]已存在对应表。", "PmmProdMatMappingImportOp_4",
                "scm-pmm-opplugin"));
        // These checks run after duplicate removal, so only numbers of groups still in the maps
        // are queried, and each map is matched against its own field of the saved mapping entity.
        removeHasMappingData(billdatas, ecGoodsNumber2BillDataMap, logger, "ecgoods.number",
            ResManager.loadKDString("引入失败：商品.商品编码[%s]已存在对应表。", "PmmProdMatMappingImportOp_4",
                "scm-pmm-opplugin"));
        removeHasMappingData(billdatas, categoryNumber2BillDataListMap, logger, "category.number",
            ResManager.loadKDString("引入失败：商品分类.分类编码[%s]已存在对应表。", "PmmProdMatMappingImportOp_5",
                "scm-pmm-opplugin"));
        // 不可重复
        removeHasMappingData(billdatas, purchaseTypeNumbers, logger, "purchasetype.number",
                ResManager.loadKDString("引入失败：采购类型.编码[%s]已存在对应表。", "PmmProdMatMappingImportOp_6",
                        "scm-pmm-opplugin"));

        // 商品映射物料属性分类
        translateCategoryMappingByGoodsMapping(goodsNumber2BillDataMap, categoryNumber2BillDataListMap);
        // 商城商品映射物料属性分类
        translateCategoryMappingByEcGoodsMapping(ecGoodsNumber2BillDataMap, categoryNumber2BillDataListMap);
        // Runs last because the two steps above add surviving goods and mall goods rows to
        // categoryNumber2BillDataListMap, so rows keyed by category directly and rows reached
        // through their goods' category are both checked. Rows failed earlier are no longer in any
        // map and are not checked again.
        checkCategoryMappingValid(categoryNumber2BillDataListMap, materialNumber2GroupMap, billdatas, logger);
    }

    /**
     * Returns at once on an empty map, skipping the query. Mall goods rows are filed under their
     * group number with an empty platform: rows keyed G7_JD and G7_ for goods in group C3 both
     * join the list at C3_.
     */
    private void translateCategoryMappingByEcGoodsMapping(Map<String, List<ImportBillData>> ecGoodsNumber2BillDataMap,
        Map<String, List<ImportBillData>> categoryNumber2BillDataListMap) {
        if (ecGoodsNumber2BillDataMap.isEmpty()) {
            return;
        }
        // The query matches mall goods by the number part of the keys. Each found row's import
        // rows are then added under that goods item's category number.
        QFilter qFilter = new QFilter("number", "in", numberParts(ecGoodsNumber2BillDataMap.keySet()));
        try (DataSet dataSet = QueryServiceHelper.queryDataSet(this.getClass().getName(), "pbd_mallgoods",
            "number,group.number categoryNumber", qFilter.toArray(), null)) {
            // 按商品所属分类编码归集引入数据
            dataSet.forEach(row -> {
                // The category key carries an empty platform, so rows from any platform share one
                // list, and that list may already hold rows imported directly for that category.
                List<ImportBillData> importBillData =
                    categoryNumber2BillDataListMap.computeIfAbsent(row.getString("categoryNumber") + SPLIT,
                        k -> new ArrayList<>());
                // Every mall goods key is scanned for each result row, matching on the number part
                // only.
                ecGoodsNumber2BillDataMap.forEach((key, list) -> {
                    if (key.split(SPLIT)[0].equals(row.getString("number"))) {
                        importBillData.addAll(list);
                    }
                });
            });
        }
    }

    /**
     * Fails every row whose key occurs more than once, logging each at its own start index with
     * the key's number part in the message.
     */
    private void removeRepetitionData(List<ImportBillData> billdatas,
        Map<String, List<ImportBillData>> numbersMap,
        ImportLogger logger, String errorMsg) {
        // Entries with more than one row are also removed from the map, so later steps never query
        // or check these rows again.
        Iterator<Map.Entry<String, List<ImportBillData>>> iterator = numbersMap.entrySet().iterator();
        while (iterator.hasNext()) {
            Map.Entry<String, List<ImportBillData>> entry = iterator.next();
            List<ImportBillData> importBillDataList = entry.getValue();
            if (importBillDataList.size() > 1) {
                for (ImportBillData importBillData : importBillDataList) {
                    // Every row of the group fails, not just the extra ones: with three rows keyed
                    // G100_JD, all three are dropped and logged with G100.
                    billdatas.remove(importBillData);
                    logger.log(importBillData.getStartIndex(), String.format(errorMsg, entry.getKey().split(SPLIT)[0])).fail();
                }
                iterator.remove();
            }
        }
    }

    /**
     * Fails rows whose number and platform already have a saved pmm_prodmatmapping record. The
     * query matches on the number part alone, then each result is keyed back as its number plus
     * "_" plus its platform, so only that platform's group is removed. Example: a saved G100 on JD
     * fails rows keyed G100_JD but not G100_TM.
     */
    private void removeHasMappingData(List<ImportBillData> billdatas,
        Map<String, List<ImportBillData>> numbersMap,
        ImportLogger logger, String property, String errorMsg) {
        Set<String> propertyValueSet = new HashSet<>(numbersMap.size());
        for (String key : numbersMap.keySet()) {
            propertyValueSet.add(key.split(SPLIT)[0]);
        }
        QFilter qFilter = new QFilter(property, "in", propertyValueSet);
        try (DataSet dataSet =
            QueryServiceHelper.queryDataSet(this.getClass().getName(), "pmm_prodmatmapping",
                "platform,"+property+" number", new QFilter[] {qFilter}, null)) {
            dataSet.forEach(row -> {
                // remove returns the list only on the first hit for a key, so several saved
                // records with one number and platform fail its rows just once.
                List<ImportBillData> importBillDataList = numbersMap.remove(row.getString("number")+SPLIT+row.getString("platform"));
                if (importBillDataList != null) {
                    for (ImportBillData importBillData : importBillDataList) {
                        billdatas.remove(importBillData);
                        // The message shows the saved record's number.
                        logger.log(importBillData.getStartIndex(), String.format(errorMsg, row.getString("number")))
                            .fail();
                    }
                }
            });
        }
    }

    /**
     * Same folding as the mall goods version, but goods are looked up in pmm_prodmanage and their
     * category field gives the key.
     */
    private void translateCategoryMappingByGoodsMapping(Map<String, List<ImportBillData>> goodsNumber2BillDataMap,
        Map<String, List<ImportBillData>> categoryNumber2BillDataListMap) {
        if (goodsNumber2BillDataMap.isEmpty()) {
            return;
        }
        QFilter qFilter = new QFilter("number", "in", numberParts(goodsNumber2BillDataMap.keySet()));
        try (DataSet dataSet = QueryServiceHelper.queryDataSet(this.getClass().getName(), "pmm_prodmanage",
            "number,category.number categoryNumber", qFilter.toArray(), null)) {
            // 按商品所属分类编码归集引入数据
            dataSet.forEach(row -> {
                List<ImportBillData> importBillData =
                    categoryNumber2BillDataListMap.computeIfAbsent(row.getString("categoryNumber") + SPLIT,
                        k -> new ArrayList<>());
                goodsNumber2BillDataMap.forEach((key, list) -> {
                    if (key.split(SPLIT)[0].equals(row.getString("number"))) {
                        importBillData.addAll(list);
                    }
                });
            });
        }
    }

    /**
     * Fails rows whose material lies outside the material group mapped to their category.
     * Category-to-group pairs come from pmm_categorymatmapping, and material groups from
     * bd_materialgroupdetail under the standard MATERIAL_STANDARD_ID; the two are then compared
     * row by row.
     */
    private void checkCategoryMappingValid(Map<String, List<ImportBillData>> categoryNumber2BillDataListMap,
        Map<String, Long> materialNumber2GroupMap, List<ImportBillData> billdatas, ImportLogger logger) {
        if (categoryNumber2BillDataListMap.isEmpty()) {
            return;
        }
        // Keyed by bare category number, since the category map keys are reduced to their number
        // part for lookup.
        Map<String, Long> categoryMapping = new HashMap<>(categoryNumber2BillDataListMap.size());
        QFilter mappingQFilter = new QFilter("goodscategory.number", "in", numberParts(categoryNumber2BillDataListMap.keySet()));
        try (DataSet dataSet = QueryServiceHelper.queryDataSet(this.getClass().getName(), "pmm_categorymatmapping",
            "materialgroup,goodscategory.number goodscategory", mappingQFilter.toArray(), null)) {
            dataSet.forEach(row -> {
                // If one category has several mapping records, the last one read wins.
                categoryMapping.put(row.getString("goodscategory"), row.getLong("materialgroup"));
            });
        }
        // With no category mapped to a group there is nothing to compare, so the material query is
        // skipped.
        if (categoryMapping.isEmpty()) {
            return;
        }
        // Fills the null placeholders set in beforeSave; a material with no group under this
        // standard keeps null and never equals a group id.
        QFilter qFilter = new QFilter("material.number", "in", materialNumber2GroupMap.keySet());
        qFilter.and(new QFilter("standard", "=", BillAssistConstant.MATERIAL_STANDARD_ID));
        try (DataSet dataSet = QueryServiceHelper.queryDataSet(this.getClass().getName(), "bd_materialgroupdetail",
            "material.number material,group.id group", qFilter.toArray(), null)) {
            dataSet.forEach(row -> {
                materialNumber2GroupMap.put(row.getString("material"), row.getLong("group"));
            });
        }

        for (Map.Entry<String, List<ImportBillData>> entry : categoryNumber2BillDataListMap.entrySet()) {
            String categoryNumber = entry.getKey();
            Long materialGroupId = categoryMapping.get(categoryNumber.split(SPLIT)[0]);
            // A category with no mapping, or with group id 0, places no limit on its rows.
            // Example: category C01 is mapped to group 100.
            if (materialGroupId == null || materialGroupId == 0) {
                continue;
            }
            List<ImportBillData> importBillDataList = entry.getValue();
            for (ImportBillData importBillData : importBillDataList) {
                Map<String, Object> material = (Map<String, Object>)importBillData.getData().get("material");
                // Continuing the example: material M1 in group 100 passes, while M2 in group 200,
                // or with no group found, fails.
                if (materialGroupId.equals(materialNumber2GroupMap.get(material.get("number")))) {
                    continue;
                }
                // The message names the goods number when present, else the mall goods number,
                // else the category number.
                Map<String, Object> goods = (Map<String, Object>)importBillData.getData().get("goods");
                Map<String, Object> category = (Map<String, Object>)importBillData.getData().get("category");
                Map<String, Object> ecGoods = (Map<String, Object>)importBillData.getData().get("ecgoods");
                String msg = "";
                if (goods != null) {
                    msg = ResManager.loadKDString("商品.商品编码[{0}]所属商品分类已映射物料分类，ERP物料不属于对应分类，请修改。", "PmmProdMatMappingImportOp_7",
                        "scm-pmm-opplugin", goods.get("number"));
                } else if(ecGoods != null){
                    msg = ResManager.loadKDString("商品.商品编码[{0}]所属商品分类已映射物料分类，ERP物料不属于对应分类，请修改。", "PmmProdMatMappingImportOp_7",
                            "scm-pmm-opplugin", ecGoods.get("number"));
                } else if (category != null) {
                    msg = ResManager.loadKDString("商品分类.分类编码[{0}]已映射物料分类，ERP物料不属于对应分类，请修改。", "PmmProdMatMappingImportOp_8",
                        "scm-pmm-opplugin", category.get("number"));
                }
                // A row for which none of the three fields produced a message is kept.
                if (msg.length() > 0) {
                    billdatas.remove(importBillData);
                    logger.log(importBillData.getStartIndex(), msg).fail();
                }
            }
        }
    }

    /** The number parts of keys built as number plus "_" plus platform. */
    private static Set<String> numberParts(Set<String> keys) {
        // Example: keys G100_JD and G100_ give the single number G100.
        return keys.stream().map(key -> key.split(SPLIT)[0]).collect(Collectors.toSet());
    }

}
