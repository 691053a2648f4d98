/*
 * Runs on a change application bill and loads the barcode and supplier fields. It adds
 * PmmGoodsBarcodeValidator to the operation's validators. Before the operation transaction, each
 * entity that passed validation is pushed into a product info change bill via
 * MalProdInfoChangeUtil.pushProdChgBill, with target "pmm_prodchange_manage" and "2". Any failed
 * push cancels the whole operation.
 */
package kd.scm.pmm.opplugin;

import java.util.List;
import java.util.Map;

import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeforeOperationArgs;
import kd.scm.malcore.util.prodinfochange.MalProdInfoChangeUtil;
import kd.scm.pmm.opplugin.validator.PmmGoodsBarcodeValidator;

/**
 * 变更申请单操作插件
 */
public class PmmProdInfoChangeCreateOp extends AbstractOperationServicePlugIn {
 @Override
 public void onPreparePropertys(PreparePropertysEventArgs e) {
  e.getFieldKeys().add("barcode");
  e.getFieldKeys().add("supplier");
 }

 @Override
 public void onAddValidators(AddValidatorsEventArgs e) {
  super.onAddValidators(e);
  e.addValidator(new PmmGoodsBarcodeValidator());
 }

 @Override
 public void beforeExecuteOperationTransaction(BeforeOperationArgs e) {
  //推送生成商品信息变更单
  List<ExtendedDataEntity> validExtDataEntities = e.getValidExtDataEntities();
  // Only entities that passed validation are pushed.
  for (ExtendedDataEntity extendedDataEntity : validExtDataEntities) {
   Map<String, Object> resultMap = MalProdInfoChangeUtil.pushProdChgBill(extendedDataEntity.getDataEntity(), "pmm_prodchange_manage", "2");
   // The result map must hold a Boolean under "succed". The loop keeps pushing after a failure and
   // sets the cancel message each time, so the message of the last failure is the one that
   // remains.
   if(!(boolean)resultMap.get("succed")){
    e.setCancel(true);
    e.setCancelMessage(resultMap.get("message").toString());
   }
  }

 }
}
