/*
 * Inventory-ledger "add inventory" operation. Inside the transaction, it raises each record's
 * lockedqty by the quantities of submitted mal_order entries for the same goods, then recomputes
 * availableqty as qty minus lockedqty. After the transaction, it finds the pmm_prodpool rows
 * linked to these goods and runs their soldpublish operation. The result of that operation is
 * passed to CommonUtil.check.
 */
package kd.scm.pmm.opplugin;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.scm.common.enums.BillStatusEnum;
import kd.scm.common.util.CommonUtil;

/**
 * 库存账加库存操作
 *
 */
public class PmmInventoryAddInventoryOp extends AbstractOperationServicePlugIn {
	@Override
	public void onPreparePropertys(PreparePropertysEventArgs e) {
		List<String> fieldKeys = e.getFieldKeys();
		fieldKeys.add("goods");
		fieldKeys.add("qty");
		fieldKeys.add("lockedqty");
		fieldKeys.add("availableqty");
	}

	@Override
	public void beginOperationTransaction(BeginOperationTransactionArgs e) {
		DynamicObject[] dynamicObjects = e.getDataEntities();
		// The map is keyed by goods id. If two records share the same goods, the later one
		// replaces the earlier, and only it receives the locked-quantity changes.
		Map<Long, DynamicObject> goodsIdAndDynMap = new HashMap<>(dynamicObjects.length);
		for (DynamicObject dynamicObject : dynamicObjects) {
			goodsIdAndDynMap.put(dynamicObject.getLong("goods_id"), dynamicObject);
		}

		// Only order entries whose goods are in the map and whose bill is in submit status are
		// read.
		QFilter qFilter = new QFilter("entryentity.goods", "in", goodsIdAndDynMap.keySet());
		qFilter.and("billstatus", "=", BillStatusEnum.SUBMIT.getVal());
		DataSet dataSet = QueryServiceHelper.queryDataSet(this.getClass().getName(), "mal_order",
				"entryentity.goods goods,entryentity.qty qty", qFilter.toArray(), null);
		try (dataSet) {
			dataSet.forEach(row -> {
				// The filter limits rows to goods ids taken from the map's keys, so each row's
				// goods id has a record in the map.
				DynamicObject dynamicObject = goodsIdAndDynMap.get(row.getLong("goods"));
				// The lock adds onto the current lockedqty, and availableqty is recomputed after
				// each row. For example, with qty 100, lockedqty 10 and order rows of 5 and 3,
				// lockedqty ends at 18 and availableqty at 82.
				dynamicObject.set("lockedqty", dynamicObject.getBigDecimal("lockedqty").add(row.getBigDecimal("qty")));
				dynamicObject.set("availableqty",
						dynamicObject.getBigDecimal("qty").subtract(dynamicObject.getBigDecimal("lockedqty")));
			});
		}
	}

	@Override
	public void endOperationTransaction(EndOperationTransactionArgs e) {
		// Every record's goods id is collected, duplicates included. The "in" filter below matches
		// each pool once regardless.
		List<Long> goodsIds = Arrays.stream(e.getDataEntities()).map(dyn -> dyn.getLong("goods_id")).collect(Collectors.toList());
		QFilter qFilter = new QFilter("goods", "in", goodsIds);
		List<Long> prodPoolIds = new ArrayList<>(goodsIds.size() * 2);
		DataSet dataSet = QueryServiceHelper.queryDataSet(this.getClass().getName(), "pmm_prodpool", "id", qFilter.toArray(),
				null);
		try (dataSet) {
			dataSet.forEach(row -> prodPoolIds.add(row.getLong("id")));
		}

		// soldpublish runs with ishasright set to true and isStrict set to false.
		OperateOption option = OperateOption.create();
		option.setVariableValue("ishasright", String.valueOf(true));
		option.setVariableValue("isStrict", String.valueOf(false));
		CommonUtil.check(OperationServiceHelper.executeOperate("soldpublish", "pmm_prodpool", prodPoolIds.toArray(), option));
	}
}
