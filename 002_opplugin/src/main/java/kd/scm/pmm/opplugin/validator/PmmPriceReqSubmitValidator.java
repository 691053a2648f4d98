/*
 * Checks price adjustment requests on submit in three stages per bill: status gates, a lookup for
 * goods already under a pending request, and a duplicate check across bills. The duplicate check
 * uses one map shared by the whole batch. The map is keyed by goods primary key and holds the bill
 * number that first carried that goods, so the order of the data entities decides which bill gets
 * reported.
 */
package kd.scm.pmm.opplugin.validator;

import java.text.MessageFormat;
import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * 企业商品调价申请提交校验类
 */
public class PmmPriceReqSubmitValidator extends AbstractValidator {
	@Override
	public void validate() {
		Map<String, String> prodmap = new HashMap<>();
		for (ExtendedDataEntity rowDataEntity : this.getDataEntities()) {
			DynamicObject priceReqBill = rowDataEntity.getDataEntity();
			// A bill whose confirmation status is D is refused at once. It takes no part in the
			// later checks and adds nothing to the shared goods map.
			if (null != priceReqBill.getString("cfmstatus") && priceReqBill.getString("cfmstatus").equals("D")) {
				addErrorMessage(rowDataEntity,
						ResManager.loadKDString("不同意的调价申请不允许再次提交。", "PmmPriceReqSubmitValidator_0", "scm-ent-opplugin"));
				continue;
			}
			// Only bill status A or D may be submitted; any other status also stops here.
			if (!priceReqBill.getString("billstatus").equals("A")
					&& !priceReqBill.getString("billstatus").equals("D")) {
				addErrorMessage(rowDataEntity,
						ResManager.loadKDString("此单据已提交，不允许再次提交", "PmmPriceReqSubmitValidator_1", "scm-ent-opplugin"));
				continue;
			}

			if (null != priceReqBill.getString("cfmstatus") && priceReqBill.getString("cfmstatus").equals("D")) {
				continue;
			}
			// 校验单据上的商品是否已有待审批的调价申请
			if (priceReqBill.getString("billstatus").equals("A")) {
				DynamicObjectCollection col = priceReqBill.getDynamicObjectCollection("entryentity");
				for (int i = 0; i < col.size(); i++) {
					DynamicObject entry = col.get(i);
					DynamicObject prod = entry.getDynamicObject("goods");
					if (null != prod && null != prod.getPkValue()) {
						// Runs one load per goods row, and only for status A bills. Any
						// ent_pricerequest holding this goods with confirmation status A counts as
						// pending.
						QFilter prodfilter = new QFilter("entryentity.goods", "=", prod.getPkValue());
						QFilter statusfilter = new QFilter("cfmstatus", "=", "A");
						DynamicObject[] priceReqBillobj = BusinessDataServiceHelper
								.load("ent_pricerequest", "id", new QFilter[] { prodfilter, statusfilter });
						if (null != priceReqBillobj && priceReqBillobj.length > 0) {
							addErrorMessage(rowDataEntity, MessageFormat
									.format(ResManager.loadKDString("商品{0}有待审批的调价申请，不能再次提起调价申请",
											"PmmPriceReqSubmitValidator_2", "scm-ent-opplugin"),
											prod.getString("number")));
						}
					}
				}
			}
			// 控制同时提交的单据间存在相同商品
			DynamicObjectCollection entries = priceReqBill.getDynamicObjectCollection("entryentity");
			for (int i = 0; i < entries.size(); i++) {
				DynamicObject entry = entries.get(i);
				DynamicObject prod = entry.getDynamicObject("goods");
				if (null == prod) {
					continue;
				}
				String prodid = prod.getPkValue().toString();
				// The first bill to carry a goods claims it. A later row with the same goods, in
				// another bill or in this one, reports both bill numbers. Example: if bill X and
				// then bill Y both hold goods 100, Y gets the error naming Y, X and the goods
				// number.
				if (null == prodmap || null == prodmap.get(prodid)) {
					prodmap.put(prodid, priceReqBill.getString("billno"));
				} else {
					addErrorMessage(rowDataEntity, MessageFormat.format(
							ResManager.loadKDString("单据{0}单据{1}有相同的商品：{2}，不能同时提交", "PmmPriceReqSubmitValidator_3",
									"scm-ent-opplugin"),
							priceReqBill.getString("billno"), prodmap.get(prodid), prod.getString("number")));
				}
			}
		}
	}
}
