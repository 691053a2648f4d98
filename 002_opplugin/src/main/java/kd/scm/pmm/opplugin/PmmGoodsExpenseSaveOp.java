/*
 * Saves records that have a header and entry rows named entryentity. It asks the platform to load
 * the header and entry fields it reads and registers PmmGoodsExpenseSaveValidator. Inside the
 * transaction it gives each record a default currency when it has none and copies the header
 * control type onto every entry row. For records not yet stored, it also marks them enabled,
 * stamps the enable time and sets the name to the number.
 */
package kd.scm.pmm.opplugin;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.scm.common.util.MalOrderUtil;
import kd.scm.pmm.opplugin.validator.PmmGoodsExpenseSaveValidator;

/**
 * 商品费用类型保存
 *
 */
public class PmmGoodsExpenseSaveOp extends AbstractOperationServicePlugIn {
	
	@Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
		List<String> fieldKeys = e.getFieldKeys();
		fieldKeys.add("group");
		fieldKeys.add("controltype");
		fieldKeys.add("enable");
		fieldKeys.add("name");
		fieldKeys.add("curr");
		fieldKeys.add("enabletime");
		fieldKeys.add("entryentity.priceto");
		fieldKeys.add("entryentity.qtyto");
		fieldKeys.add("entryentity.expenseitem");
		fieldKeys.add("entryentity.entryctrltype");
	}
	
	@Override
	public void onAddValidators(AddValidatorsEventArgs e) {
		e.addValidator(new PmmGoodsExpenseSaveValidator());
	}
	
	@Override
	public void beginOperationTransaction(BeginOperationTransactionArgs e) {
		DynamicObject[] dataEntities = e.getDataEntities();
		if(dataEntities != null && dataEntities.length > 0) {
			// The entity name comes from the first record and is used for the existence check of
			// every record, so the whole batch is treated as one entity type.
			String entityKey = dataEntities[0].getDynamicObjectType().getName();
			for(DynamicObject dyn : dataEntities) {
				Long currId = dyn.getLong("curr_id");
				// A null or zero currency id counts as unset. The default is written only when it
				// is not blank; otherwise the field stays as it was.
				if(currId == null || currId == 0) {
					String curr = MalOrderUtil.getDefaultCurrency();
					if(StringUtils.isNotBlank(curr)) {
						dyn.set("curr_id", curr);
					}
				}
				// 把单据头的控制类型设置到分录
				String controltype = dyn.getString("controltype");
				DynamicObjectCollection dynList = dyn.getDynamicObjectCollection("entryentity");
				dynList.forEach(t -> t.set("entryctrltype", controltype));
				// If no stored record has this id, the record is new. Existing records keep their
				// enable flag, enable time and name.
				if(!QueryServiceHelper.exists(entityKey, dyn.getLong("id"))) {
					dyn.set("enable", "1");
					dyn.set("enabletime", TimeServiceHelper.now());
					dyn.set("name", dyn.getString("number"));
				}
			}
		}
	}
}
