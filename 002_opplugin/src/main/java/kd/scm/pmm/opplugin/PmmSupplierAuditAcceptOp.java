/*
 * Accepts supplier onboarding audit bills after the operation commits. The bills are reloaded
 * through PmmSupplierAuditUtil and marked confirmed by the current user, and updateSup collects
 * the supplier-side records to write into a map. That map is then saved group by group.
 */
package kd.scm.pmm.opplugin;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.args.AfterOperationArgs;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.scm.pmm.common.util.PmmSupplierAuditUtil;

public class PmmSupplierAuditAcceptOp extends AbstractOperationServicePlugIn {

    private static final String BIZTYPE = "biztype";

    @Override
    public void afterExecuteOperationTransaction(AfterOperationArgs e) {
        // One timestamp is taken before the loop, so every bill and supplier update in this run
        // shares the same confirmation date.
        Date currDate = TimeServiceHelper.now();
        List<Long> allBillId = new ArrayList<Long>(16);
        for (DynamicObject item : e.getDataEntities()) {
            allBillId.add(item.getLong("id"));
        }
        DynamicObject[] pmmBillForSave = PmmSupplierAuditUtil.getPmmBillForSave(allBillId);
        Map<String, List<DynamicObject>> saveDynMap = new HashMap<String, List<DynamicObject>>(8);
        // A null result from getPmmBillForSave skips all updates. Each bill gets cfmstatus "B" and
        // billstatus "C" and is passed with accept flag true to updateSup, along with the shared
        // map. The bill is not saved directly in this method.
        if (pmmBillForSave != null) {
            for (DynamicObject billObj : pmmBillForSave) {
                billObj.set("cfm", RequestContext.get().getUserId());
                billObj.set("cfmdate", currDate);
                billObj.set("cfmstatus", "B");
                billObj.set("billstatus", "C");
                Object supplierId = billObj.getDynamicObject("supplier").getPkValue();
                String bizType = billObj.getString(BIZTYPE);
                PmmSupplierAuditUtil.updateSup(supplierId, true, bizType, currDate, billObj, saveDynMap);
            }
            // Records under the "srmSupplier" key go through the save operation of
            // srm_supplierreg, so that entity's save operation runs on them. Every other group is
            // saved directly using the type of its first element, so each group is expected to
            // hold objects of one type.
            for (Map.Entry<String, List<DynamicObject>> saveDynEntry : saveDynMap.entrySet()) {
                if ("srmSupplier".equals(saveDynEntry.getKey())) {
                    DynamicObject[] srmSupplier = saveDynEntry.getValue().toArray(new DynamicObject[0]);
                    SaveServiceHelper.saveOperate("save", "srm_supplierreg", srmSupplier, OperateOption.create());
                } else {
                    List<DynamicObject> saveDynList = saveDynEntry.getValue();
                    SaveServiceHelper.save(saveDynList.get(0).getDynamicObjectType(),
                            saveDynList.toArray(new DynamicObject[0]));
                }
            }
        }
    }
}
