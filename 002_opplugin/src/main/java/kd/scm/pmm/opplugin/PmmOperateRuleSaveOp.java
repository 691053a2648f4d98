/*
 * Syncs saved rules into one extension configuration record, loaded by a fixed id, after the rules
 * are saved. Saved rules are mapped from number to calplugin. Entry rows whose key matches a
 * mapped number get their impl replaced when it differs, and each matched number is taken out of
 * the map. Whatever is left in the map is appended as new rows marked valid "1" before the record
 * is saved.
 */
package kd.scm.pmm.opplugin;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.AfterOperationArgs;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

public class PmmOperateRuleSaveOp extends AbstractOperationServicePlugIn {

	@Override
	public void onPreparePropertys(PreparePropertysEventArgs e) {
		super.onPreparePropertys(e);
		e.getFieldKeys().add("number");
		e.getFieldKeys().add("calplugin");
	}

	//保存后同步规则到SPI扩展项配置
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
			//更新已存在的行的实现
			for(DynamicObject row : entryCol){

				//如果Map中存在该key
				String key = row.getString("key");
				String impl = row.getString("impl");

				if (null != ruleMap.get(key)){
					// Removing the key marks it as handled, so the append loop below skips it;
					// newImpl is non-null because get just returned a value for it.
					String newImpl = ruleMap.remove(key);
					//实现有变化时更新
					if (!newImpl.equals(impl)){
						row.set("impl",newImpl);
					}
				}
			}
			//更新新增的行
			for (Map.Entry<String, String> entry : ruleMap.entrySet()) {
				DynamicObject newRow = entryCol.addNew();
				newRow.set("key",entry.getKey());
				newRow.set("impl",entry.getValue());
				newRow.set("valid","1");

			}
		}

		if (spiInfos.length > 0) {
			SaveServiceHelper.save(spiInfos);
		}
	}
}
