/*
 * Deletes goods category union records, then clears the selfclassification field on mdr_goodsclass
 * records that no longer appear in any remaining union. Before the transaction it records the
 * ecclass and selfclass ids of the records being deleted in instance fields. Afterwards it queries
 * pmm_categoryunion for those ids. Any id that no longer appears on its own side is loaded and
 * saved with selfclassification set to null.
 */
package kd.scm.pmm.opplugin;

import java.util.HashSet;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.AfterOperationArgs;
import kd.bos.entity.plugin.args.BeforeOperationArgs;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * 商品明细关联信息删除,同时清空对方平台名称字段数据；
 */
public class PmmCategoryUnionDeleteOp extends AbstractOperationServicePlugIn {

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e){
        super.onPreparePropertys(e);
        e.getFieldKeys().add("ecclass.id");
        e.getFieldKeys().add("ecclass.number");
        e.getFieldKeys().add("selfclass.id");
        e.getFieldKeys().add("selfclass.number");
        e.getFieldKeys().add("platform");
    }

    /**
     * Filled in beforeExecuteOperationTransaction and read in afterExecuteOperationTransaction, so
     * the cleanup depends on both calls running on the same plugin instance in that order.
     */
    private Set<Long> ecIds=new HashSet<>(16);
    private Set<Long> selfIds=new HashSet<>(16);

    @Override
    public void beforeExecuteOperationTransaction(BeforeOperationArgs e) {
        super.beforeExecuteOperationTransaction(e);
        DynamicObject[] dataEntities = e.getDataEntities();
        // Entities with id 0 are skipped, since there is no stored union to read for them.
        Set<Long> idSet = new HashSet<>(16);

        for (DynamicObject info : dataEntities) {
            if (0l != info.getLong("id")) {
                idSet.add(info.getLong("id"));
            }
        }
        if (idSet.size() > 0) {
            QFilter qFilter = new QFilter("id", QCP.in, idSet);
            // Class ids are read from the stored records, which still exist at this point because
            // this runs before the delete transaction.
            DynamicObjectCollection categoryUnions = QueryServiceHelper.query("pmm_categoryunion", "ecclass.id,selfclass.id",
                    qFilter.toArray());
            for (DynamicObject info : categoryUnions) {
                ecIds.add(info.getLong("ecclass.id"));
                selfIds.add(info.getLong("selfclass.id"));
            }
        }
    }

    @Override
    public void afterExecuteOperationTransaction(AfterOperationArgs e){
        super.afterExecuteOperationTransaction(e);
        updateClassBlank(e);
    }

    // 清空已无对应关系的分类的对方平台名称
    private void updateClassBlank(AfterOperationArgs e){
        // A remaining union matching on either side is returned, so one query covers both id sets.
        QFilter qFilter = new QFilter("ecclass.id",QCP.in,ecIds);
        qFilter.or(new QFilter("selfclass.id",QCP.in,selfIds));

        DynamicObjectCollection categoryUnions = QueryServiceHelper.query("pmm_categoryunion", "ecclass.id,selfclass.id" , qFilter.toArray());
        Set<Long> tarEcIds=new HashSet<>(16);
        Set<Long> tarSelfIds=new HashSet<>(16);

        for (DynamicObject info : categoryUnions) {
            tarEcIds.add(info.getLong("ecclass.id"));
            tarSelfIds.add(info.getLong("selfclass.id"));
        }
        // Example: deleting the union of ec class 10 and self class 20, while another union still
        // uses self class 20, clears class 10 and leaves class 20 untouched.
        Set<Long> allUpdateClassIds=new HashSet<>(16);
        allUpdateClassIds.addAll(getDiffIdSet(ecIds,tarEcIds));
        allUpdateClassIds.addAll(getDiffIdSet(selfIds,tarSelfIds));
        updateClass(allUpdateClassIds,null);
    }

    /**
     * Loads only id and selfclassification, then sets every loaded class to desc (null when called
     * from updateClassBlank) and saves them all in one call.
     */
    private void updateClass(Set<Long> allClassIds,String desc){
        QFilter qFilter = new QFilter("id", QCP.in, allClassIds);
        DynamicObject[] dysArr = BusinessDataServiceHelper.load("mdr_goodsclass", "id,selfclassification", qFilter.toArray());
        for(DynamicObject dys:dysArr){
            dys.set("selfclassification",desc);
        }
        SaveServiceHelper.save(dysArr);
    }

    /**
     * Returns the ids in ids that are not in tarIds, which are the classes with no union left on
     * that side.
     */
    private Set<Long> getDiffIdSet(Set<Long> ids,Set<Long> tarIds){
        Set<Long> diffIdSet=new HashSet<>(16);
        for( long classId:ids){
            if(!tarIds.contains(classId)){
                diffIdSet.add(classId);
            }
        }
        return diffIdSet;
    }
}
