/*
 * Keeps category union records, each pairing an ec class with a self class, in step with the
 * mdr_goodsclass records they point to when unions are saved. Before the transaction it records
 * which classes the stored versions of the saved unions pointed to. After it, it rebuilds unions
 * from each saved record's mulecclass rows, writes selfclassification text onto the classes of the
 * saved pairs, and clears that text on earlier-paired classes that no union references any more.
 * The three after-transaction steps run in a fixed order and share the ecIds and selfIds fields
 * filled in before the transaction.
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
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.AfterOperationArgs;
import kd.bos.entity.plugin.args.BeforeOperationArgs;
import kd.bos.exception.KDBizException;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.scm.common.util.ExceptionUtil;
import kd.scm.pmm.opplugin.validator.PmmCategoryUnionSaveValidator;

public class PmmCategoryUnionSaveOp extends AbstractOperationServicePlugIn {
    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e)  {
        super.onPreparePropertys(e);
        e.getFieldKeys().add("ecclass.id");
        e.getFieldKeys().add("ecclass.number");
        e.getFieldKeys().add("ecclass.status");
        e.getFieldKeys().add("ecclass.enable");
        e.getFieldKeys().add("ecclass.level");

        e.getFieldKeys().add("selfclass.id");
        e.getFieldKeys().add("selfclass.number");
        e.getFieldKeys().add("selfclass.name");
        e.getFieldKeys().add("selfclass.status");
        e.getFieldKeys().add("selfclass.enable");
        e.getFieldKeys().add("selfclass.level");

        e.getFieldKeys().add("platform");
    }

    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        super.onAddValidators(e);
        e.addValidator(new PmmCategoryUnionSaveValidator());
    }

    /**
     * Ec and self class ids that the saved unions pointed to before this save; filled in
     * beforeExecuteOperationTransaction and read by updateClassBlank to find classes that lost
     * their last union.
     */
    private Set<Long> ecIds = new HashSet(16);
    private Set<Long> selfIds = new HashSet(16);
    @Override
    public void beforeExecuteOperationTransaction(BeforeOperationArgs e) {
        super.beforeExecuteOperationTransaction(e);
        DynamicObject[] dataEntities = e.getDataEntities();
        Set<Long> idSet = new HashSet(16);
        for(DynamicObject info : dataEntities){
            if(0L != info.getLong("id")){
                idSet.add(info.getLong("id"));
            }
        }
        if(idSet.size() > 0){
            QFilter qFilter = new QFilter("id", "in", idSet);
            DynamicObjectCollection categoryUnions = QueryServiceHelper.query("pmm_categoryunion", "ecclass.id,selfclass.id", qFilter.toArray());
            for(DynamicObject info : categoryUnions){
                ecIds.add(info.getLong("ecclass.id"));
                selfIds.add(info.getLong("selfclass.id"));
            }
        }
    }

    @Override
    public void afterExecuteOperationTransaction(AfterOperationArgs e) {
        super.afterExecuteOperationTransaction(e);
        doUnionBySelfClass(e);
        updateClassMapping(e);
        updateClassBlank(e);
    }

    /**
     * Only saved records with at least one mulecclass row take part. ecSelfClassMap maps each
     * chosen ec class to its record's self class; if two records choose the same ec class, the
     * later record in the array wins. All stored unions of the affected self classes are then
     * compared with that map, unmatched ones are deleted and missing pairs are added.
     */
    private void doUnionBySelfClass(AfterOperationArgs e) {
        DynamicObject[] dataEntities = e.getDataEntities();
        Set<Long> selfClassIds = new HashSet(16);
        Set<Long> ecClassIds = new HashSet(16);
        Set<Long> unionIds = new HashSet(16);

        Map<Long, Long> ecSelfClassMap = new HashMap(16);
        for(DynamicObject info : dataEntities){
            DynamicObjectCollection mulecclass = info.getDynamicObjectCollection("mulecclass");
            if(mulecclass.size() > 0){
                selfClassIds.add(info.getLong("selfclass.id"));
                ecClassIds.add(info.getLong("ecclass.id"));
                unionIds.add(info.getLong("id"));
                for(DynamicObject row : mulecclass){
                    DynamicObject fbasedataid = row.getDynamicObject("fbasedataid");
                    ecSelfClassMap.put(fbasedataid.getLong("id"), info.getLong("selfclass.id"));
                }
            }
        }
        if(selfClassIds.size() > 0){
            QFilter qFilter = new QFilter("selfclass.id", "in", selfClassIds);
            DynamicObjectCollection pmmCategoryunion = QueryServiceHelper.query("pmm_categoryunion", "id,selfclass.id,ecclass.id", qFilter.toArray());
            Set<Long> deleteIds = new HashSet(16);
            Set<Long> existEcClassIds = new HashSet(16);
            Map<Long, Long> ecSelfClassAddMap = new HashMap(16);

            // Example: a record with self class 20 chooses ec classes 10 and 11. A stored row 10
            // to 20 is kept and 10 goes into existEcClassIds; a stored row 12 to 20 is deleted
            // because 12 was not chosen; 11 has no row and is added later. The check covers every
            // row found, the just-saved ones included.
            for(DynamicObject row : pmmCategoryunion){
                long ecclassId = row.getLong("ecclass.id");
                long selfclassId = row.getLong("selfclass.id");
                //判断已有的是否存在，不存在的话需要删除
                if(null == ecSelfClassMap.get(ecclassId) || ecSelfClassMap.get(ecclassId) != selfclassId){
                    deleteIds.add(row.getLong("id"));
                    ecSelfClassAddMap.put(ecclassId, ecSelfClassMap.get(ecclassId));
                }else {
                    existEcClassIds.add(ecclassId);
                }

                //判断重复的话删除
                if(ecClassIds.contains(ecclassId) && !unionIds.contains(row.getLong("id"))){
                    deleteIds.add(row.getLong("id"));
                }
            }
            // Deletion runs before the adds; either one throws on failure, so the steps after it
            // in afterExecuteOperationTransaction do not run.
            doDeleteCategoryUnion(deleteIds);
            doAddCategoryUnion(ecSelfClassMap, ecSelfClassAddMap, existEcClassIds);
        }
    }

    /**
     * Builds new unions for every chosen pair whose ec class has no matching stored row, together
     * with the entries already in ecSelfClassAddMap. Both class ids of each new pair are loaded
     * from mdr_goodsclass in one query, and their standard ids are used to look up the platform.
     */
    private void doAddCategoryUnion(Map<Long, Long> ecSelfClassMap, Map<Long, Long> ecSelfClassAddMap, Set<Long> existEcClassIds) {
        OperateOption option = OperateOption.create();
        option.setVariableValue("isStrict", String.valueOf(false));
        option.setVariableValue("ishasright", String.valueOf(true));
        Set<Long> allClassIds = new HashSet(16);
        // Only pairs from ecSelfClassMap feed allClassIds. Keys added earlier from stale rows
        // load only if they also show up here.
        for(Map.Entry<Long, Long> entry : ecSelfClassMap.entrySet()){
            if(!existEcClassIds.contains(entry.getKey())){
                ecSelfClassAddMap.put(entry.getKey(), entry.getValue());
                allClassIds.add(entry.getKey());
                allClassIds.add(entry.getValue());
            }
        }
        //执行普通新增
        if(ecSelfClassAddMap.size() > 0 && allClassIds.size() > 0){
            QFilter qFilter1 = new QFilter("id", "in", allClassIds);
            DynamicObject[] goodsClasses = BusinessDataServiceHelper.load("mdr_goodsclass", "status,enable,level,standard,number,id", qFilter1.toArray());
            Map<Long, DynamicObject> goodsClassMap = new HashMap<>(16);
            Set<Long> standardIds = new HashSet<>(16);
            for(DynamicObject info : goodsClasses){
                goodsClassMap.put(info.getLong("id"), info);
                standardIds.add(info.getLong("standard.id"));
            }
            //平台准入信息
            DynamicObjectCollection standardDyos = getStandardDyos(standardIds);
            // getStandardDyos returns rows in descending platform order and each put overwrites,
            // so for a standard with several admits the last row, the lowest platform value, is
            // kept. A standard with no admit row gives a null platform.
            Map<Long, String> platFormMap = new HashMap<>(16);
            for(DynamicObject standRow : standardDyos){
                platFormMap.put(standRow.getLong("standard.id"), standRow.getString("platform"));
            }
            List<DynamicObject> newObjects = new ArrayList(16);
            ORM orm = ORM.create();
            for(Map.Entry<Long, Long> entry : ecSelfClassAddMap.entrySet()){
                DynamicObject dynamicObject = getCategoryUnion(orm);
                DynamicObject ecDyn = goodsClassMap.get(entry.getKey());
                //如果分类不存在 数据需要先处理清洗
                if(null == ecDyn){
                    continue;
                }
                long standardId = ecDyn.getLong("standard.id");

                dynamicObject.set("ecclass", goodsClassMap.get(entry.getKey()));
                dynamicObject.set("selfclass", goodsClassMap.get(entry.getValue()));
                dynamicObject.set("platform", platFormMap.get(standardId));
                dynamicObject.set("creator_id", RequestContext.get().getCurrUserId());
                newObjects.add(dynamicObject);
            }
            // Saves all new unions in one call; any error or validation message aborts with a
            // KDBizException carrying the details, so updateClassMapping and updateClassBlank do
            // not run.
            OperationResult saveResult = OperationServiceHelper.executeOperate("save", "pmm_categoryunion",
                    newObjects.toArray(new DynamicObject[]{}), option);
            if (!saveResult.isSuccess()) {
                throw new KDBizException(ExceptionUtil.getErrorInfoDetails(saveResult.getAllErrorOrValidateInfo()));
            }
        }
    }

    private DynamicObject getCategoryUnion(ORM orm) {
        return orm.newDynamicObject("pmm_categoryunion");
    }

    /**
     * Deletes the given union ids with the same options as the add; an empty set makes no call,
     * and a failed delete throws before any add happens.
     */
    private void doDeleteCategoryUnion(Set<Long> deleteIds) {
        OperateOption option = OperateOption.create();
        option.setVariableValue("isStrict", String.valueOf(false));
        option.setVariableValue("ishasright", String.valueOf(true));
        if(deleteIds.size()>0){
            OperationResult deleteResult = OperationServiceHelper.executeOperate("delete", "pmm_categoryunion",
                    deleteIds.toArray(), option);
            if (!deleteResult.isSuccess()) {
                throw new KDBizException(ExceptionUtil.getErrorInfoDetails(deleteResult.getAllErrorOrValidateInfo()));
            }
        }
    }

    /**
     * Finds platform admits for the given standards that are enabled, have openstatus 2 and belong
     * to the current tenant. The descending platform order decides which platform
     * doAddCategoryUnion keeps for each standard.
     */
    private DynamicObjectCollection getStandardDyos(Set<Long> standardIds) {
        QFilter qFilter = new QFilter("enable", "=", Boolean.TRUE)
                .and(new QFilter("openstatus", "=", "2")
                        .and(new QFilter("tenantid", "=", RequestContext.getOrCreate().getTenantId())));
        qFilter.and(new QFilter("standard.id", "in", standardIds));
        return QueryServiceHelper.query("pmm_ecadmit",
                "id,number,name,platform,standard.id,standard.number,standard.name",
                new QFilter[]{qFilter}, "platform desc");
    }

    //更新分类标识为空的待同步分类
    private void updateClassBlank(AfterOperationArgs e) {
        // Classes that had a union before the save are compared with the unions that exist now.
        // Example: a union linked ec 10 to self 20 and the save moved it to ec 11; if no union
        // still uses 10, getDiffIdSet returns {10} and class 10's selfclassification becomes null,
        // while 20 still appears and is left alone.
        QFilter qFilter = new QFilter("ecclass.id", "in", ecIds);
        qFilter.or(new QFilter("selfclass.id", "in", selfIds));
        DynamicObjectCollection categoryUnions = QueryServiceHelper.query("pmm_categoryunion", "ecclass.id,selfclass.id", qFilter.toArray());
        Set<Long> tarEcIds = new HashSet(16);
        Set<Long> tarSelfIds = new HashSet(16);

        for(DynamicObject info : categoryUnions){
            tarEcIds.add(info.getLong("ecclass.id"));
            tarSelfIds.add(info.getLong("selfclass.id"));
        }

        Set<Long> allUpdateClassIds = new HashSet(16);
        // Every class put in this map gets null, so updateClass clears its selfclassification.
        Map<Long, String> classMap = new HashMap<>(16);

        Set<Long> ecDiffIdSet = getDiffIdSet(ecIds, tarEcIds);
        allUpdateClassIds.addAll(ecDiffIdSet);
        for(Long id : ecDiffIdSet){
            classMap.put(id, null);
        }

        Set<Long> selfDiffIdSet = getDiffIdSet(selfIds, tarSelfIds);
        allUpdateClassIds.addAll(selfDiffIdSet);
        for(Long id : selfDiffIdSet){
            classMap.put(id, null);
        }
        updateClass(allUpdateClassIds, classMap);
    }

    /**
     * Writes classMap's value onto each loaded class; a class id absent from the map also gets
     * null. All loaded classes are saved in one call.
     */
    private void updateClass(Set<Long> allClassIds, Map<Long, String> classMap){
        QFilter qFilter = new QFilter("id", "in", allClassIds);
        DynamicObject[] dysArr = BusinessDataServiceHelper.load("mdr_goodsclass", "id,selfclassification", qFilter.toArray());
        for(DynamicObject dys : dysArr){
            dys.set("selfclassification", classMap.get(dys.getLong("id")));
        }
        SaveServiceHelper.save(dysArr);
    }

    /**
     * Returns the members of ids that are not in tarIds, for example ids {1, 2, 3} and tarIds {2}
     * give {1, 3}.
     */
    private Set<Long> getDiffIdSet(Set<Long> ids, Set<Long> tarIds){
        Set<Long> diffIdSet = new HashSet(16);
        for(long classId : ids){
            if(!tarIds.contains(classId)){
                diffIdSet.add(classId);
            }
        }
        return diffIdSet;
    }

    //更新自分类对应值
    private void updateClassMapping(AfterOperationArgs e) {
        // Each saved union labels its ec class with its self class's name and its self class with
        // the fixed text in msg. With one put per id, a later entity overwrites an earlier one;
        // when ec and self class are the same id, msg wins because it is put second.
        DynamicObject[] dataEntities = e.getDataEntities();
        Set<Long> allClassIds = new HashSet(16);
        Map<Long, String> classMap = new HashMap<>(16);
        String msg = "已对应";
        for(DynamicObject info : dataEntities){
            long ecId = info.getLong("ecclass.id");
            allClassIds.add(ecId);
            classMap.put(info.getLong("ecclass.id"), info.getString("selfclass.name"));

            long selfId = info.getLong("selfclass.id");
            allClassIds.add(selfId);
            classMap.put(info.getLong("selfclass.id"), msg);
        }
        updateClass(allClassIds, classMap);
    }
}
