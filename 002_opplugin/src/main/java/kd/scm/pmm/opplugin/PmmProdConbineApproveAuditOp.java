/*
 * When combination approval bills are audited, builds one product-obtain bill (pmm_product_obtain)
 * for each of them. Each new bill copies the approval bill's number and combination name. Its
 * entries list the combination first and then every product in the approval bill's entry rows.
 * onPreparePropertys loads the fields that endOperationTransaction reads. The new bills are then
 * saved, submitted and audited in that order, and each operation's result goes through
 * CommonUtil.check.
 */
package kd.scm.pmm.opplugin;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.scm.common.util.CommonUtil;
import kd.scm.pmm.business.service.impl.AcquisitionModeEnum;

/**
 * @desc : 商品组合审批审核操作插件
 */
public class PmmProdConbineApproveAuditOp extends AbstractOperationServicePlugIn {
 /**
  * Registers the fields read in endOperationTransaction so the platform loads them with the
  * audited bills.
  */
 @Override
 public void onPreparePropertys(PreparePropertysEventArgs e) {
  e.getFieldKeys().add("entryentity");
  e.getFieldKeys().add("product.id");
  e.getFieldKeys().add("combines.name");
  e.getFieldKeys().add("combines.id");
  e.getFieldKeys().add("billno");
 }
 @Override
 public void endOperationTransaction(EndOperationTransactionArgs e) {
  // One obtain bill is built per audited data entity, so the list is sized to that count.
  List<DynamicObject> prodObtainList = new ArrayList<>(e.getDataEntities().length);
  for(DynamicObject dyn : e.getDataEntities()){
   DynamicObject prodObtainDyn = CommonUtil.createDefaultDyn("pmm_product_obtain");
   // The obtain bill's number is the approval bill's billno, and the unaudit plugin finds these
   // bills again by that number, so the two must stay in step.
   prodObtainDyn.set("number", dyn.getString("billno"));
   prodObtainDyn.set("name", dyn.getString("combines.name"));
   prodObtainDyn.set("acquisition_mode", AcquisitionModeEnum.CUSTOM_SELECT.getVal());
   prodObtainDyn.set("orderby","modifytime_false");
   prodObtainDyn.set("type", "3");
   prodObtainDyn.set("range","");

   DynamicObjectCollection entryCol = dyn.getDynamicObjectCollection("entryentity");
   DynamicObjectCollection prodObtainEntryCol = prodObtainDyn.getDynamicObjectCollection("entryentity");
   // The first entry row points at the combination itself, ahead of the product rows; an approval
   // bill with 3 product entries yields 4 obtain entries.
   DynamicObject combineEntry = prodObtainEntryCol.addNew();
   combineEntry.set("source", "pmm_prodmanage");
   combineEntry.set("goods_id", dyn.getLong("combines.id"));
   for(DynamicObject entry : entryCol){
    DynamicObject prodObtainEntry = prodObtainEntryCol.addNew();
    prodObtainEntry.set("source", "pmm_prodmanage");
    prodObtainEntry.set("goods_id", entry.getLong("product.id"));
   }
   prodObtainList.add(prodObtainDyn);
  }
  // With no audited entities nothing is saved or run.
  if(!prodObtainList.isEmpty()){
   OperateOption option = OperateOption.create();
   // The same option object is passed to save, submit and audit.
   option.setVariableValue("isStrict", String.valueOf(false));
   option.setVariableValue("ishasright", String.valueOf(true));
   //保存、提交、审核 获取单据为：商品获取单
   OperationResult operationResult = OperationServiceHelper.executeOperate("save", "pmm_product_obtain",prodObtainList.toArray(new DynamicObject[]{}), option);
   CommonUtil.check(operationResult);
   // Submit and audit take only the primary keys that save reported as successful, so a bill that
   // failed to save goes no further.
   CommonUtil.check(OperationServiceHelper.executeOperate("submit", "pmm_product_obtain", operationResult.getSuccessPkIds().toArray(), option));
   CommonUtil.check(OperationServiceHelper.executeOperate("audit", "pmm_product_obtain", operationResult.getSuccessPkIds().toArray(), option));
  }
 }
}
