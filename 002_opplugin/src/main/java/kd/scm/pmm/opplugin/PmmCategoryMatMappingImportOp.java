/*
 * Validates goods category to material group mapping rows during batch import. A failing row is
 * logged against its start index and removed from the batch before save. beforeSave first runs
 * per-row checks for the required fields and an allowed classification standard. It then groups
 * the surviving rows under a "goodsclassnumber_standardnumber" key. getEffectNumberRowIndexMap
 * looks those pairs up in mdr_goodsclass, removes each key it finds from the shared grouping map,
 * and rejects classes that are not level 3 or not enabled. Keys still left afterwards are reported
 * as missing. Among accepted keys, duplicate rows fail together, and a single row fails if its
 * material group is not among the enabled basic groups.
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
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.plugin.ImportLogger;
import kd.bos.form.plugin.impt.BatchImportPlugin;
import kd.bos.form.plugin.impt.ImportBillData;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.scm.common.constant.BillAssistConstant;

/**
 * @Description 新建商品明细关联信息对应--导入校验
 **/
public class PmmCategoryMatMappingImportOp extends BatchImportPlugin {

    /**
     * Returns true so the import runs in batch mode. The checks in beforeSave compare rows against
     * each other within the list they receive.
     */
    protected boolean isForceBatch() {
        return true;
    }

    @Override
    protected void beforeSave(List<ImportBillData> billdatas, ImportLogger logger) {
        // Each key collects every row that shares a class and standard pair. For example, two rows
        // that both carry class 0101 under standard S1 land in list "0101_S1" and later fail as
        // duplicates.
        Map<String, List<ImportBillData>> numberRowIndexMap = new HashMap<>(billdatas.size());
        List<String> numberList = new ArrayList<>(billdatas.size());
        Map<String, ImportBillData> standardDataMap = new HashMap<>(billdatas.size());
        Iterator<ImportBillData> iterator = billdatas.iterator();
        List<String> materialGroupNumbers = new ArrayList<>(billdatas.size());
        // Loaded once before the loop, so checking each row's standard is a set lookup rather than
        // a query.
        Set<String> standardNumbers = getStandardNumbers();

        while (iterator.hasNext()) {
            ImportBillData data = iterator.next();

            StringBuilder msg = checkImportValid(data, standardNumbers);
            if (msg.length() > 0) {
                logger.log(data.getStartIndex(), msg.toString()).fail();
                // Removal goes through the iterator so the list can shrink while it is being
                // walked. The later steps only see rows that have all three fields and an allowed
                // standard.
                iterator.remove();
                continue;
            }

            // checkImportValid has already returned a message for any row where one of these three
            // maps is null, so all three are non-null here.
            Map<String, Object> goodscategory = (Map<String, Object>) data.getData().get("goodscategory");
            Map<String, Object> standardData = (Map<String, Object>) data.getData().get("standard");
            Map<String, Object> materialGroupData = (Map<String, Object>) data.getData().get("materialgroup");

            String standard = (String) standardData.get("number");
            String number = (String) goodscategory.get("number");

            numberList.add(number);
            // Only the key set of this map is used, as the standard filter of the goods class
            // query.
            standardDataMap.put(standard, data);
            numberRowIndexMap.computeIfAbsent(number + "_" + standard, k -> new ArrayList<>()).add(data);
            materialGroupNumbers.add((String) materialGroupData.get("number"));
        }

        // If every row failed the first checks, no query is made.
        if (numberRowIndexMap.isEmpty()) {
            return;
        }

        // The two IN filters are independent, so the query can return a class whose number and
        // standard each appear in the import but never together. getEffectNumberRowIndexMap
        // ignores those rows by looking up the combined key.
        QFilter qFilter = new QFilter("number", QCP.in, numberList);
        qFilter.and("standard.number", QCP.in, standardDataMap.keySet());
        // After this call numberRowIndexMap holds only the keys that matched no goods class,
        // because the method removes each key it finds.
        Map<String, List<ImportBillData>> effectNumberRowIndexMap = getEffectNumberRowIndexMap(numberRowIndexMap, qFilter, billdatas, logger);

        // Every key left here had no goods class with that number under that standard. The codes
        // are read from the key's first row, as either may itself contain "_".
        for (Map.Entry<String, List<ImportBillData>> entry : numberRowIndexMap.entrySet()) {
            Map<String, Object> keyData = entry.getValue().get(0).getData();
            String number = (String) ((Map<String, Object>) keyData.get("goodscategory")).get("number");
            String standard = (String) ((Map<String, Object>) keyData.get("standard")).get("number");
            List<ImportBillData> numberRowIndex = entry.getValue();
            String msg = ResManager.loadKDString("引入失败：商品分类.分类编码[{0}]在商品分类标准.分类标准编码[{1}]下不存在。", "PmmCategoryMatMappingImportOp_6", "scm-pmm-opplugin", number, standard);
            for (ImportBillData data : numberRowIndex) {
                logger.log(data.getStartIndex(), msg).fail();
                billdatas.remove(data);
            }
        }

        // Queried once for the material group numbers of every row that passed the first checks,
        // so the check below is a set lookup.
        Set<String> materialGroups = getMaterialGroups(materialGroupNumbers);

        for (Map.Entry<String, List<ImportBillData>> entry : effectNumberRowIndexMap.entrySet()) {
            String number = (String) ((Map<String, Object>) entry.getValue().get(0).getData().get("goodscategory")).get("number");
            List<ImportBillData> numberRowIndex = entry.getValue();
            // Rows sharing a class and standard key all fail together, rather than keeping the
            // first one.
            if (numberRowIndex.size()>1) {
                String msg =  ResManager.loadKDString("存在重复商品分类.分类编码[{0}]关联物料分类，请调整一个商品分类仅能关联一个物料分类。", "PmmCategoryMatMappingImportOp_0", "scm-pmm-opplugin", number);
                for (ImportBillData data : numberRowIndex) {
                    logger.log(data.getStartIndex(), msg).fail();
                    billdatas.remove(data);
                }
                continue;
            }

            ImportBillData importBillData = numberRowIndex.get(0);
            Map<String, Object> materialgroup = (Map<String, Object>) importBillData.getData().get("materialgroup");
            String materialNumber = (String) materialgroup.get("number");
            // materialGroups holds only enabled groups of the basic standard. A number missing
            // from it is absent, disabled, or under another standard.
            if (!materialGroups.contains(materialNumber)) {
                String msg =  ResManager.loadKDString("引入失败：物料分类.编码[{0}]在标准分类下已禁用或不存在，请调整。", "PmmCategoryMatMappingImportOp_8", "scm-pmm-opplugin", materialNumber);
                logger.log(importBillData.getStartIndex(), msg).fail();
                billdatas.remove(importBillData);
            }
        }
    }

    /**
     * 检查分类标准、商品分类是否能够引入
     *
     * @param numberRowIndexMap 商品分类编码_分类标准编码 -> 数据
     * @param qFilter           商品分类查询条件
     * @param billdatas         数据集合，用于移除非法数据
     * @param logger            日志对象
     */
    private Map<String, List<ImportBillData>> getEffectNumberRowIndexMap(Map<String, List<ImportBillData>> numberRowIndexMap,
                                                                         QFilter qFilter, List<ImportBillData> billdatas, ImportLogger logger) {
        // Only keys whose class is level 3 and enabled are put here. Keys that fail either test
        // are logged, and their rows are removed from billdatas.
        Map<String, List<ImportBillData>> effectNumberRowIndexMap = new HashMap<>(numberRowIndexMap.size());
        try (DataSet dataSet = QueryServiceHelper.queryDataSet(this.getClass().getName(),
                "mdr_goodsclass", "id,number,standard.number standard,level,enable",
                new QFilter[]{qFilter}, "id")) {

            dataSet.forEach(row -> {
                String number = row.getString("number");
                String standard = row.getString("standard");

                String key = number + "_" + standard;
                // Removing each key as it is matched is what leaves only unmatched keys for the
                // caller to report. A queried class whose pair was not imported gets null here and
                // is skipped.
                List<ImportBillData> effectBillData = numberRowIndexMap.remove(key);
                if (effectBillData == null) {
                    return;
                }

                // Only third-level classes may be mapped. Every row under the key fails with the
                // same message.
                if (row.getInteger("level") != 3) {
                    String msg = ResManager.loadKDString("引入失败：商品分类.分类编码[{0}]非三级分类，请改为三级分类再引入。", "PmmCategoryMatMappingImportOp_1", "scm-pmm-opplugin", number);
                    for (ImportBillData data : effectBillData) {
                        logger.log(data.getStartIndex(), msg).fail();
                        billdatas.remove(data);
                    }

                } else if (!"1".equals(row.getString("enable"))) {
                    // Enable is compared as the string "1", so any other value counts as disabled.
                    String msg = ResManager.loadKDString("引入失败：商品分类.分类编码[{0}]已禁用，不能引入。", "PmmCategoryMatMappingImportOp_7", "scm-pmm-opplugin", number);
                    for (ImportBillData data : effectBillData) {
                        logger.log(data.getStartIndex(), msg).fail();
                        billdatas.remove(data);
                    }

                } else {
                    effectNumberRowIndexMap.put(key, effectBillData);
                }
            });
        }

        return effectNumberRowIndexMap;
    }

    /**
     * 校验导入数据是否合法
     *
     * @param data 导入的数据
     * @param standardNumbers 可用的商品分类标准编码集合
     * @return 字符串缓冲区，包括错误原因
     */
    private StringBuilder checkImportValid(ImportBillData data, Set<String> standardNumbers) {
        Map<String, Object> goodscategory = (Map<String, Object>) data.getData().get("goodscategory");
        Map<String, Object> standardData = (Map<String, Object>) data.getData().get("standard");
        Map<String, Object> materialgroup = (Map<String, Object>) data.getData().get("materialgroup");

        StringBuilder msg = new StringBuilder();

        // Missing-field messages are appended one after another, so a row missing several fields
        // reports them all in one log entry.
        if (standardData == null) {
            msg.append(ResManager.loadKDString("请填写“商品分类标准”。", "PmmCategoryMatMappingImportOp_2", "scm-pmm-opplugin"));
        }
        if (goodscategory == null) {
            msg.append(ResManager.loadKDString("请填写“商品分类”。", "PmmCategoryMatMappingImportOp_4", "scm-pmm-opplugin"));
        }

        if (materialgroup == null) {
            msg.append(ResManager.loadKDString("请填写“物料分类”。", "PmmCategoryMatMappingImportOp_5", "scm-pmm-opplugin"));
        }

        // Returns before the standard check, because the standard number cannot be read when any
        // of the three maps is null.
        if (standardData == null || goodscategory == null || materialgroup == null) {
            return msg;
        }

        String standard = (String) standardData.get("number");
        if (!standardNumbers.contains(standard)) {
            msg.append(ResManager.loadKDString("引入失败：商品分类标准.分类标准编码[{0}]已禁用或不存在，不能引入。", "PmmCategoryMatMappingImportOp_3", "scm-pmm-opplugin", standard));
        }

        return msg;
    }

    /**
     * Collects the standard numbers of pmm_ecadmit records that are enabled, have openstatus "2"
     * and belong to the current tenant.
     */
    private Set<String> getStandardNumbers() {
        QFilter qFilter = new QFilter("enable", QCP.equals, true);
        qFilter.and(new QFilter("openstatus", QCP.equals, "2")
                .and(new QFilter("tenantid", QCP.equals, RequestContext.getOrCreate().getTenantId())));
        DynamicObjectCollection dynamicObjects = QueryServiceHelper.query("pmm_ecadmit",
                "id,number,name,platform,standard.id,standard.number,standard.name", new QFilter[]{qFilter},
                "platform desc");

        Set<String> numbers = dynamicObjects.stream().map(e -> e.getString("standard.number"))
                .collect(Collectors.toSet());

        numbers.add("00000801"); // 默认包含的分类标准
        return numbers;
    }

    /**
     * 获取被启用且标准为'基础'的物料分类
     *
     * @param materialGroupNumbers 物料分类编码
     * @return 物料分类号码集合
     */
    private Set<String> getMaterialGroups(List<String> materialGroupNumbers) {
        Set<String> materialGroups = new HashSet<>(materialGroupNumbers.size());

        QFilter qFilter = new QFilter("number", QCP.in, materialGroupNumbers);
        qFilter.and(new QFilter("standard", QCP.equals, BillAssistConstant.MATERIAL_STANDARD_ID)); // 基础分类
        qFilter.and(new QFilter("enable", QCP.equals, "1"));
        // Only the number column is used. A number returned more than once collapses in the set.
        try (DataSet dataSet = QueryServiceHelper.queryDataSet(this.getClass().getName(), "bd_materialgroup",
                "number,standard", qFilter.toArray(), null)) {
            dataSet.forEach(row -> {
                materialGroups.add(row.getString("number"));
            });
        }

        return materialGroups;
    }
}
