/*
 * Rejects supplier onboarding audit bills after the operation commits. The bills are reloaded
 * through PmmSupplierAuditUtil and stamped with the current user and date. updateSup is called
 * with the reject flag, and it fills a map of records that are then saved in groups.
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
import kd.scm.common.enums.BillStatusEnum;
import kd.scm.pmm.common.util.PmmSupplierAuditUtil;

/**
 * @Description 供应商入驻审核驳回op
 */
public class PmmSupplierAuditDenyOp extends AbstractOperationServicePlugIn {

    private static final String BILLSTATUS = "billstatus";
    private static final String BIZTYPE = "biztype";

    @Override
    public void afterExecuteOperationTransaction(AfterOperationArgs e) {
        // A single timestamp serves as the confirmation date for every bill and supplier update in
        // this run.
        Date currDate = TimeServiceHelper.now();
        List<Long> allBillId = new ArrayList<Long>(16);
        for (DynamicObject item : e.getDataEntities()) {
            allBillId.add(item.getLong("id"));
        }
        DynamicObject[] pmmBillForSave = PmmSupplierAuditUtil.getPmmBillForSave(allBillId);
        Map<String, List<DynamicObject>> saveDynMap = new HashMap<String, List<DynamicObject>>(8);
        // When getPmmBillForSave returns null, nothing is updated or saved.
        if (pmmBillForSave != null) {
            for (DynamicObject billObj : pmmBillForSave) {
                billObj.set("cfm", RequestContext.get().getUserId());
                billObj.set("cfmdate", currDate);
                // The rejection is recorded as cfmstatus "D", and the bill ends with
                // BillStatusEnum.SAVE's value in billstatus.
                billObj.set("cfmstatus", "D");
                billObj.set(BILLSTATUS, BillStatusEnum.AUDIT.getVal());
                billObj.set(BILLSTATUS, BillStatusEnum.SAVE.getVal());
                Object supplierId = billObj.getDynamicObject("supplier").getPkValue();
                String bizType = billObj.getString(BIZTYPE);
                // Passing false makes updateSup treat the bill as rejected. It adds its records to
                // saveDynMap, and the bill itself is not saved directly in this method.
                PmmSupplierAuditUtil.updateSup(supplierId, false, bizType, currDate, billObj, saveDynMap);
            }
            // The "srmSupplier" group is saved by running the save operation of srm_supplierreg.
            // Each other group is saved directly with the type of its first element, so each group
            // is expected to contain objects of a single type.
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
