/*
 * Records a disagree confirmation on price-adjustment bills after the operation's transaction.
 * Each bill gets the current user as confirmer, the current time as cfmdate and status D, while
 * its entries' goods ids and a number-keyed entry map are gathered. Those products are loaded with
 * all their fields. Because confirm is fixed to disagree, their prices are not changed and they
 * are re-saved with their loaded values.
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
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.args.AfterOperationArgs;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.scm.common.util.CommonUtil;
import kd.scm.common.util.DynamicObjectUtil;

/**
 * 不同意
 *
 */
public class PmmPriceAuditDenyOp extends AbstractOperationServicePlugIn {
	/**
	 * Handles the disagree confirmation: it marks bills rejected and saves them once the product
	 * save succeeds, or at once when no product is found.
	 */
	private static final String ENTRYENTITY = "entryentity";
	@Override
	public void afterExecuteOperationTransaction(AfterOperationArgs e) {
		Date currDate = TimeServiceHelper.now();
		// Fixed value: cfmstatus ends as D and the agree branch further down is never taken.
		String confirm = "disagree";//不同意
		List<Long> allBillid = new ArrayList<>(16);
		for (DynamicObject item : e.getDataEntities()) {
			allBillid.add(item.getLong("id"));
		}
		updatePrice(confirm,allBillid,currDate);
	}

	private void updatePrice(String confirm,List<Long> allBillid,Date currDate) {

		// Keyed by goods number; the last entry for a number wins.
		Map<String, DynamicObject> prodAuditMap = new HashMap<>();
		List<Object> prodList= new ArrayList<>(16);
		// 调用表的,过滤参数
		QFilter billidFilter = new QFilter("id", "in", allBillid);
		// 获取调价单信息
		DynamicObject[] bills = BusinessDataServiceHelper.load("pmm_priceaudit",
				"id,billno,billstatus,suggestion,cfmstatus,cfmdate,cfm,"
				+ "entryentity.goods,entryentity.class,entryentity.shopprice,entryentity.taxprice,entryentity.price,entryentity.taxrate",
				new QFilter[] { billidFilter });
		for (DynamicObject bill : bills) {
			DynamicObjectCollection entries = bill.getDynamicObjectCollection(ENTRYENTITY);
			bill.set("cfm", RequestContext.get().getUserId());
			bill.set("cfmdate", currDate);
			// Set to B first and then replaced by D for this operation.
			bill.set("cfmstatus", "B");
			if (confirm.equals("agree")) {
				bill.set("cfmstatus", "B");
			} else if (confirm.equals("back")) {
				bill.set("cfmstatus", "D");
				bill.set("billstatus", "A");
			} else if (confirm.equals("disagree")) {
				bill.set("cfmstatus", "D");
			}
			for (DynamicObject entry : entries) {
				// Collects goods primary keys for the product load; duplicates pass straight into
				// the filter.
				prodList.add(entry.getDynamicObject("goods").getPkValue());
				prodAuditMap.put(entry.getDynamicObject("goods").getString("number"), entry);
			}
		}
		String selectFields = DynamicObjectUtil.getSelectfields("pmm_prodmanage", false);// 获取所有字段的select
		QFilter filter = new QFilter("id", "in", prodList);
		QFilter[] filters = new QFilter[] { filter };
		// Selects every field so the re-save writes back a complete product.
		DynamicObject[] goodObjs = BusinessDataServiceHelper.load("pmm_prodmanage", selectFields, filters);
		if(goodObjs.length < 1){
            // If no product is found, there is nothing to re-save: only the bills' rejected status is saved.
            CommonUtil.check(SaveServiceHelper.saveOperate("save", "pmm_priceaudit", bills, OperateOption.create()));
            return;
        }

		// Skipped here because confirm is disagree.
		if (confirm.equals("agree")) {
			for (DynamicObject good : goodObjs) {
				good.set("taxprice", prodAuditMap.get(good.getString("number")).get("taxprice"));
				good.set("price", prodAuditMap.get(good.getString("number")).get("price"));
				good.set("shopprice", prodAuditMap.get(good.getString("number")).get("shopprice"));
				good.set("adjustdate", currDate);
				good.set("taxrate", prodAuditMap.get(good.getString("number")).get("taxrate"));
			}
		}
		OperationResult saveResult = SaveServiceHelper.saveOperate("save", "pmm_prodmanage", goodObjs,
				OperateOption.create());
		// Bills are saved only after the product save succeeds; a failed product save leaves the
		// confirmation unrecorded and is reported.
		if (saveResult.isSuccess()) {
			CommonUtil.check(SaveServiceHelper.saveOperate("save", "pmm_priceaudit", bills,
					OperateOption.create()));
		}
		// Checked after the bill save, so a failed product save is reported even though the bills
		// were not saved.
		CommonUtil.check(saveResult);
	}
}
