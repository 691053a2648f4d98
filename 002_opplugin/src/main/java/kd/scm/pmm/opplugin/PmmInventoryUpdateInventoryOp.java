/*
 * Inventory-ledger "update inventory" operation. After the transaction, it collects each record's
 * goods id and finds the pmm_prodpool rows linked to those goods. It then runs the soldpublish
 * operation on those pools with ishasright true and isStrict false, and passes the result to
 * CommonUtil.check.
 */
package kd.scm.pmm.opplugin;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.dataentity.OperateOption;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.AfterOperationArgs;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.scm.common.util.CommonUtil;

/**
 * 库存账更新库存操作
 *
 */
public class PmmInventoryUpdateInventoryOp extends AbstractOperationServicePlugIn {

	@Override
	public void onPreparePropertys(PreparePropertysEventArgs e) {
		List<String> fieldKeys = e.getFieldKeys();
		// Loading goods makes goods_id readable in afterExecuteOperationTransaction.
		fieldKeys.add("goods");
	}

	@Override
	public void afterExecuteOperationTransaction(AfterOperationArgs e) {
		// The records are read here after the transaction has finished.
		List<Long> goodsIds = Arrays.stream(e.getDataEntities()).map(dyn -> dyn.getLong("goods_id")).collect(Collectors.toList());
		QFilter qFilter = new QFilter("goods", "in", goodsIds);
		// The capacity allows for about two pools per goods, and the list grows beyond that if
		// needed.
		List<Long> prodPoolIds = new ArrayList<>(goodsIds.size() * 2);
		DataSet dataSet = QueryServiceHelper.queryDataSet(this.getClass().getName(), "pmm_prodpool", "id", qFilter.toArray(),
				null);
		try (dataSet) {
			dataSet.forEach(row -> prodPoolIds.add(row.getLong("id")));
		}

		OperateOption option = OperateOption.create();
		option.setVariableValue("ishasright", String.valueOf(true));
		option.setVariableValue("isStrict", String.valueOf(false));
		CommonUtil.check(OperationServiceHelper.executeOperate("soldpublish", "pmm_prodpool", prodPoolIds.toArray(), option));
	}
}
