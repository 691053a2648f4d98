/*
 * Removes deleted rules from one extension configuration record, loaded by a fixed id, after the
 * rules are deleted. Deleted rules are mapped from number to calplugin. Every entry row of the
 * loaded record whose key matches a mapped number is dropped, and then the record is saved.
 */
package kd.scm.pmm.opplugin;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.AfterOperationArgs;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

public class PmmOperateRuleDeleteOp extends AbstractOperationServicePlugIn {

	@Override
	public void onPreparePropertys(PreparePropertysEventArgs e) {
		super.onPreparePropertys(e);
		// number and calplugin are read after the transaction to build the key map.
		e.getFieldKeys().add("number");
		e.getFieldKeys().add("calplugin");
	}

	//删除后删除SPI扩展项配置中对应的规则
	@Override
	public void afterExecuteOperationTransaction(AfterOperationArgs e) {
		super.afterExecuteOperationTransaction(e);
		// 加载SPI扩展项配置
		long spiRuleId = 1918933224306889728L;

		QFilter qFilter  = new QFilter("id", "=", spiRuleId);

		DynamicObject[] spiInfos = BusinessDataServiceHelper.load("pbd_extension","entryentity.key,entryentity.impl,entryentity.valid",qFilter.toArray());
		DynamicObject[] dataEntities = e.getDataEntities();
		Map<String,String> ruleMap  =  new HashMap<>(16);

		for (DynamicObject info:dataEntities ) {
			String number =  info.getString("number");
			String calplugin =  info.getString("calplugin");
			ruleMap.put(number, calplugin);
		}

		for(DynamicObject spiInfo : spiInfos){

			DynamicObjectCollection entryCol = spiInfo.getDynamicObjectCollection("entryentity");
			//存放待移除的行记录
			List<DynamicObject> deleteCol = new ArrayList<>(16);
			// Matching rows are collected first and removed after the loop, so the collection is
			// not changed while it is being iterated.
			for(DynamicObject row : entryCol){
				//如果Map中存在该key
				String key = row.getString("key");
				// A rule whose calplugin is null maps to null here, so its row stays.
				if (null != ruleMap.get(key)){
					deleteCol.add(row);
				}
			}
			entryCol.removeAll(deleteCol);
		}

		// No save is issued when the fixed id matched no record.
		if (spiInfos.length > 0) {
			SaveServiceHelper.save(spiInfos);
		}
	}
}
