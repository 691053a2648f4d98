/*
 * Checks records that pair an e-commerce goods class with a self-built goods class before they are
 * saved, and adds an error to each record that breaks a rule. validate reads the class fields from
 * each data entity, then looks up the enabled, opened platforms for the current tenant, each
 * class's standard from mdr_goodsclass, and stored pmm_categoryunion rows by e-commerce class. A
 * first pass checks status, enable flag, level, platform and standard, and counts each e-commerce
 * class id. A second pass uses those counts and lookups to flag duplicates and wrong standards.
 * The lookups and both passes run only when some record has an empty mulecclass collection.
 */
package kd.scm.pmm.opplugin.validator;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public class PmmCategoryUnionSaveValidator extends AbstractValidator {
    @Override
    public void validate() {
        // Only records whose mulecclass collection is empty feed these two sets, so the lookups
        // below cover just their class ids. For other records the map lookups in the second pass
        // return null and those checks are skipped.
        Set<Long> ecIds = new HashSet<>(16);
        Set<Long> allMdrClassId = new HashSet<>(16);
        for (ExtendedDataEntity extendedDataEntity : this.dataEntities) {
            DynamicObject info = extendedDataEntity.getDataEntity();
            if (info.getDynamicObjectCollection("mulecclass").size() <= 0) {
                ecIds.add(info.getLong("ecclass.id"));
                allMdrClassId.add(info.getLong("ecclass.id"));
                allMdrClassId.add(info.getLong("selfclass.id"));
            }
        }
        // When no record has an empty mulecclass, validate adds no error at all, including for
        // records that do have mulecclass entries.
        if (ecIds.size() > 0) {
            // 已开通的分类标准
            Set<Long> standardIds = this.getStandardSet();
            // 已开通的电商平台
            Map<String, DynamicObject> platFormMap = this.getPlatFormSet();

            // 分类id与其分类标准id的映射
            Map<Long, Long> mdrClassMap = this.getMdrClassMap(allMdrClassId);

            // 电商分类id与已有关联记录id的映射
            Map<Long, Long> ecCategoryMap = this.getEcCategoryMap(ecIds);
            // 定义一个Map集合，用于记录电商分类id的重复数量
            Map<Long, Integer> ecIdsMap = new HashMap<>(16);

            // Every record goes through this pass. A record that fails the status, enable or level
            // checks gets one error, for the first failure in the chain, and is not counted in
            // ecIdsMap.
            for (ExtendedDataEntity extendedDataEntity : this.dataEntities) {
                DynamicObject info = extendedDataEntity.getDataEntity();

                long ecId = info.getLong("ecclass.id");
                // 标准编码
                long ecStandard = info.getLong("ecclass.standard.id");
                String ecNumber = info.getString("ecclass.number");

                String selfNumber = info.getString("selfclass.number");
                // 平台
                String platform = info.getString("platform");

                String ecStatus = info.getString("ecclass.status");
                String ecEnable = info.getString("ecclass.enable");
                String ecLevel = info.getString("ecclass.level");

                String selfStatus = info.getString("selfclass.status");
                String selfEnable = info.getString("selfclass.enable");
                String selfLevel = info.getString("selfclass.level");
                // A null status, enable flag or level skips that check; when present, only C, 1
                // and 3 pass. Each failing branch names the number of whichever class failed,
                // e-commerce or self-built.
                if (null != ecStatus && !ecStatus.equals("C")) {
                    String msg = ResManager.loadKDString("商品分类编码{0}未核准，请检查。",
                            "PmmCategoryUnionSaveValidator_6", "scm-pmm-opplugin", ecNumber);
                    this.addErrorMessage(extendedDataEntity, msg);
                } else if (null != selfStatus && !selfStatus.equals("C")) {
                    String msg = ResManager.loadKDString("商品分类编码{0}未核准，请检查。",
                            "PmmCategoryUnionSaveValidator_6", "scm-pmm-opplugin", selfNumber);
                    this.addErrorMessage(extendedDataEntity, msg);
                }else if (null != ecEnable && !ecEnable.equals("1")) {
                    String msg = ResManager.loadKDString("商品分类编码{0}已禁用，请检查。",
                            "PmmCategoryUnionSaveValidator_7", "scm-pmm-opplugin", ecNumber);
                    this.addErrorMessage(extendedDataEntity, msg);
                } else if (null != selfEnable && !selfEnable.equals("1")) {
                    String msg = ResManager.loadKDString("商品分类编码{0}已禁用，请检查。",
                            "PmmCategoryUnionSaveValidator_7", "scm-pmm-opplugin", selfNumber);
                    this.addErrorMessage(extendedDataEntity, msg);
                }
                else if (null != ecLevel && !ecLevel.equals("3")) {
                    String msg = ResManager.loadKDString("商品分类编码{0}非三级商品分类，请检查。",
                            "PmmCategoryUnionSaveValidator_8", "scm-pmm-opplugin", ecNumber);
                    this.addErrorMessage(extendedDataEntity, msg);
                } else if (null != selfLevel && !selfLevel.equals("3")) {
                    String msg = ResManager.loadKDString("商品分类编码{0}非三级商品分类，请检查。",
                            "PmmCategoryUnionSaveValidator_8", "scm-pmm-opplugin", selfNumber);
                    this.addErrorMessage(extendedDataEntity, msg);
                } else {
                    // count is 1 on the first sighting of an ecId and 2 on any later one. For two
                    // records that both use e-commerce class 100, the first stores 100→1, the
                    // second finds the key and stores 100→2, and the second pass then flags both.
                    int count = 1;
                    if(ecIdsMap.containsKey(ecId)) {
                        count = count + 1;
                    }
                    ecIdsMap.put(ecId, count);
                    // platform is matched against the platform values of the opened pmm_ecadmit
                    // rows. A record whose platform is not opened stops here, with no standard or
                    // association check.
                    if (!platFormMap.containsKey(platform)) {
                        String msg = ResManager.loadKDString("电商平台还未开通,请开通。",
                                "PmmCategoryUnionSaveValidator_4", "scm-pmm-opplugin", ecNumber);
                        this.addErrorMessage(extendedDataEntity, msg);
                    } else {
                        DynamicObject dynamicObject = platFormMap.get(platform);
                        // The opened platform's standard must equal the e-commerce class's own
                        // standard. For example, a class under standard 5 saved for a platform
                        // opened with standard 7 is rejected.
                        long standard = dynamicObject.getLong("standard.id");
                        if (ecStandard != standard) {
                            String msg = ResManager.loadKDString("电商分类【{0}】在{1}分类标准中不存在，请检查。",
                                    "PmmCategoryUnionSaveValidator_5", "scm-pmm-opplugin", ecNumber, dynamicObject.getString("name"));
                            this.addErrorMessage(extendedDataEntity, msg);
                        } else {
                            // 电商分类已被其他关联记录使用
                            if (null != ecCategoryMap.get(ecId) && ecCategoryMap.get(ecId) != info.getLong("id")) {
                                // A stored association for this e-commerce class with a different
                                // id means the class is already taken. The stored row itself
                                // passes when it is saved again, while any other record using the
                                // class is rejected.
                                String msg = ResManager.loadKDString("电商分类【{0}】已关联自建分类，无法关联其他自建分类。",
                                        "PmmCategoryUnionSaveValidator_0", "scm-pmm-opplugin", ecNumber);
                                this.addErrorMessage(extendedDataEntity, msg);
                            }
                        }
                    }
                }
            }
            //是否存在，任意有两个相同的电商分类id都抛异常提示
            for (ExtendedDataEntity extendedDataEntity : this.dataEntities) {
                // The second pass runs over every record, including those that failed the first
                // pass, and may add further errors to them.
                DynamicObject info = extendedDataEntity.getDataEntity();
                long ecId = info.getLong("ecclass.id");
                long selfId = info.getLong("selfclass.id");
                String ecNumber = info.getString("ecclass.number");
                String selfNumber = info.getString("selfclass.number");
                // A count above 1 marks every record with this ecId, including a record with that
                // ecId that was left out of the count because it failed an earlier check.
                if (ecIdsMap.get(ecId) != null && ecIdsMap.get(ecId) > 1){
                    String msg = ResManager.loadKDString("电商分类【{0}】关联的自建分类存在多条数据，请保证一个电商分类只能关联一个自建分类。",
                            "PmmCategoryUnionSaveValidator_1", "scm-pmm-opplugin", ecNumber);
                    this.addErrorMessage(extendedDataEntity, msg);
                }
                // 电商分类所属标准不在已开通的分类标准中
                if ( null != mdrClassMap.get(ecId) && !standardIds.contains(mdrClassMap.get(ecId))){
                    // mdrClassMap holds the standard of each class found in mdr_goodsclass. An
                    // e-commerce class whose standard is not among the opened standards is
                    // flagged, while a class missing from mdr_goodsclass gives null and is
                    // skipped.
                    String msg = ResManager.loadKDString("电商分类编码【{0}】在电商分类标准不存在或已禁用。",
                            "PmmCategoryUnionSaveValidator_2", "scm-pmm-opplugin", ecNumber);
                    this.addErrorMessage(extendedDataEntity, msg);
                }
                // 存在了，但是不是自定义分类
                if (null != mdrClassMap.get(selfId) && mdrClassMap.get(selfId) != Long.parseLong("944841720602823680")){
                    // The self-built class must belong to the one standard whose id is written as
                    // the literal above. A class not found in mdr_goodsclass gives null and is
                    // skipped.
                    String msg = ResManager.loadKDString("自建分类编码【{0}】在自建分类标准不存在或已禁用。",
                            "PmmCategoryUnionSaveValidator_3", "scm-pmm-opplugin", selfNumber);
                    this.addErrorMessage(extendedDataEntity, msg);
                }
            }
        }
    }

    /**
     * Runs one mdr_goodsclass query for all collected class ids and maps each id found to its
     * standard id; ids not found get no entry.
     */
    private Map<Long, Long> getMdrClassMap(Set<Long> allMdrClassId) {
        Map<Long, Long> mdrClassMap = new HashMap<>(16);
        QFilter qFilter = new QFilter("id", "in", allMdrClassId);
        DynamicObjectCollection infoCol = QueryServiceHelper.query("mdr_goodsclass", "id,standard.id", qFilter.toArray());
        for (DynamicObject info : infoCol) {
            long classId = info.getLong("id");
            long standard = info.getLong("standard.id");
            mdrClassMap.put(classId, standard);
        }
        return mdrClassMap;
    }

    /**
     * Maps each e-commerce class id to the id of a stored pmm_categoryunion row that uses it. If
     * several rows share a class, the last row read wins.
     */
    private Map<Long, Long> getEcCategoryMap(Set<Long> ecIds) {
        QFilter qFilter = new QFilter("ecclass.id", "in", ecIds);
        DynamicObjectCollection infoCol = QueryServiceHelper.query("pmm_categoryunion", "id,selfclass.id,ecclass.id", qFilter.toArray());
        Map<Long, Long> ecMap = new HashMap<>(16);
        for (DynamicObject info : infoCol) {
            long id = info.getLong("id");
            long ecId = info.getLong("ecclass.id");
            ecMap.put(ecId, id);
        }
        return ecMap;
    }

    /**
     * Reads pmm_ecadmit rows that are enabled, have openstatus 2 and belong to the current tenant,
     * with all three conditions joined by and, sorted by platform descending.
     */
    private DynamicObjectCollection getStandardDyos() {
        QFilter eqQFilter = new QFilter("enable", "=", Boolean.TRUE);
        eqQFilter.and(new QFilter("openstatus", "=", "2")
                .and(new QFilter("tenantid", "=", RequestContext.getOrCreate().getTenantId())));
        return QueryServiceHelper.query("pmm_ecadmit", "standard.id,platform,name", new QFilter[] {eqQFilter}, "platform desc");
    }

    /**
     * 获取当前平台已开通的电商平台
     */
    private Map<String, DynamicObject> getPlatFormSet() {
        // Each call runs its own query through getStandardDyos. When two rows share a platform
        // value, the later row in query order replaces the earlier one.
        DynamicObjectCollection standardDyos = getStandardDyos();
        Map<String, DynamicObject> platformMap = new HashMap<>(16);
        for (DynamicObject row : standardDyos) {
            platformMap.put(row.getString("platform"), row);
        }
        return platformMap;
    }

    /**
     * 获取当前平台已开通的分类标准
     */
    private Set<Long> getStandardSet() {
        // Collects the standard ids of the same opened rows, so a standard counts as opened when
        // any opened platform uses it.
        DynamicObjectCollection standardDyos = getStandardDyos();
        Set<Long> standardIds = new HashSet<>(16);
        for (DynamicObject row : standardDyos) {
            standardIds.add(row.getLong("standard.id"));
        }
        return standardIds;
    }
}
