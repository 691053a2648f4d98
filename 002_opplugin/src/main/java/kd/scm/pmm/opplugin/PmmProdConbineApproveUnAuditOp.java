/*
 * When combination approval bills are unaudited, removes the product-obtain bills that the audit
 * plugin created for them. It gathers each bill's billno and looks up pmm_product_obtain ids whose
 * number is in that list. It then runs unaudit and then delete on those ids, checking each result
 * with CommonUtil.check.
 */
package kd.scm.pmm.opplugin;

import java.util.ArrayList;
import java.util.List;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.scm.common.util.CommonUtil;

public class PmmProdConbineApproveUnAuditOp extends AbstractOperationServicePlugIn {
 @Override
 public void onPreparePropertys(PreparePropertysEventArgs e) {
  e.getFieldKeys().add("entryentity");
  e.getFieldKeys().add("product.id");
  e.getFieldKeys().add("combines.name");
  e.getFieldKeys().add("billno");
 }
 @Override
 public void endOperationTransaction(EndOperationTransactionArgs e) {
  List<String> prodObtainNoList = new ArrayList<>(e.getDataEntities().length);
  for(DynamicObject dyn : e.getDataEntities()){
   prodObtainNoList.add(dyn.getString("billno"));
  }
  List<Object> prodObtainIdList = new ArrayList<>(e.getDataEntities().length);
  // Queries by number with an IN filter, using the request's trace id as the query key;
  // try-with-resources closes the DataSet after the ids are read. An approval bill with no
  // matching obtain bill adds no id.
  try (DataSet ds = QueryServiceHelper.queryDataSet(RequestContext.get().getTraceId(),"pmm_product_obtain", "id,number",new QFilter[]{new QFilter("number", QCP.in, prodObtainNoList)},null)){
   for(Row row : ds){
    prodObtainIdList.add(row.get("id"));
   }
  }
  // If no obtain bill matches any number, neither operation runs.
  if(!prodObtainIdList.isEmpty()){
   OperateOption option = OperateOption.create();
   option.setVariableValue("isStrict", String.valueOf(false));
   option.setVariableValue("ishasright", String.valueOf(true));
   //反审核、删除 商品获取单
   CommonUtil.check(OperationServiceHelper.executeOperate("unaudit", "pmm_product_obtain", prodObtainIdList.toArray(), option));
   CommonUtil.check(OperationServiceHelper.executeOperate("delete", "pmm_product_obtain", prodObtainIdList.toArray(), option));
  }
 }
}
