/*
 * Confirms price-adjustment bills as agreed and pushes their prices onto the product pool and
 * product management records. The bills are loaded by id and their goods are checked for changed
 * protocol links. Each bill is then stamped with the confirmer, the date and status B, and every
 * entry feeds two entry maps (one by pool id, one by goods id) plus one price-history record.
 * After a duplicate-number check, ladder tiers read from ent_pricerequest rewrite each pool's
 * tiers and price type. Prices are copied to products whose pool has no protocol. The code then
 * saves products, runs soldpublish on pools, saves bills and adds history records, in that order,
 * checking each result.
 */
package kd.scm.pmm.opplugin;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.scm.common.util.CommonUtil;
import kd.scm.common.util.DynamicObjectUtil;
import kd.scm.common.util.MalOrderUtil;
import kd.scm.malcore.domain.GoodsPriceHistoryRecord;
import kd.scm.pmm.business.model.prodpool.LadderPrice;
import kd.scm.pmm.business.service.PmmAuditCfmValidatorService;
import kd.scm.pmm.business.service.PmmGoodsPriceService;
import kd.scm.pmm.business.service.impl.PmmAuditCfmValidatorServiceImpl;
import kd.scm.pmm.business.service.impl.PmmGoodsPriceServiceImpl;

/**
 * 同意
 *
 */
public class PmmPriceAuditAcceptOp extends AbstractOperationServicePlugIn {
	/**
	 * Entry collection read from each loaded bill.
	 */
	private static final String ENTRYENTITY = "entryentity";
	@Override
	public void endOperationTransaction(EndOperationTransactionArgs e) {
		// One timestamp is shared by every bill's cfmdate, the history records' dates and each
		// product's adjustdate.
		Date currDate = TimeServiceHelper.now();
		// Fixed to "agree", so updatePrice always takes the agree branch: every bill ends with
		// cfmstatus B and its id enters successIds.
		String confirm = "agree";// 同意
		List<Long> allBillid = new ArrayList<>(16);
		for (DynamicObject item : e.getDataEntities()) {
			allBillid.add(item.getLong("id"));
		}
		updatePrice(confirm, allBillid, currDate);
	}

	/**
	 * Only entries of the loaded bills drive the update; pools and products not referenced by an
	 * entry are untouched.
	 */
	private void updatePrice(String confirm, List<Long> allBillid, Date currDate) {

		// Keyed by the pool id as a string; when two entries share a pool, the later entry
		// replaces the earlier one.
		Map<String, DynamicObject> prodAuditMap = new HashMap<>();
		// Keyed by goods id, so again the last entry for a goods wins.
		Map<Long, DynamicObject> prodIdAndEntryMap = new HashMap<>(16);
		List<Object> prodPoolList= new ArrayList<>();
		// 调用表的,过滤参数
		QFilter billidFilter = new QFilter("id", "in", allBillid);
		// 获取调价单信息
		DynamicObject[] bills = BusinessDataServiceHelper.load("pmm_priceaudit",
				"creator,createtime,origin,id,billno,org,cfmdate,billstatus,suggestion,cfmstatus,cfmdate,cfm,"
						+ "entryentity.goods,entryentity.note,entryentity.class,entryentity.shopprice,entryentity.taxprice,"
						+ "entryentity.price,entryentity.taxrate,entryentity.taxrateid,entryentity.prodpool,entryentity.prodpool.protocol"
						+ ",entryentity.prodpool.protocolentry,entryentity.unit,entryentity.taxprice_old",
				new QFilter[] { billidFilter });
		// 校验商品是否关联协议且协议已改变
		PmmAuditCfmValidatorService pmmAuditCfmValidatorService = new PmmAuditCfmValidatorServiceImpl();
		// Any non-empty message aborts the whole operation before any bill field is set.
		StringBuilder msg = pmmAuditCfmValidatorService.checkGoodsProtocol(bills);
		if (msg.length() > 0 ) {
			throw new KDBizException(ResManager.loadKDString("\u90e8\u5206\u5546\u54c1\u5df2\u5173\u8054\u534f\u8bae\uff0c\u6570\u636e\u5df2\u6539\u53d8\uff0c\u8bf7\u91cd\u65b0\u53d1\u8d77\u8c03\u4ef7\u7533\u8bf7\u3002", "PmmPriceAuditAcceptOp_0", "scm-pmm-opplugin", new Object[0]));
		}
		// A set, so a number that appears in several entries is checked only once.
		Set<String> prodNumbers = new HashSet<>(bills.length);
		// 确认成功id
		Set<Long> successIds = new HashSet<>(16);
		// 商品价格更改记录
		List<GoodsPriceHistoryRecord> goodsPriceHistoryRecords = new ArrayList<>(16);
		for (DynamicObject bill : bills) {
			DynamicObjectCollection entries = bill.getDynamicObjectCollection(ENTRYENTITY);
			// The confirmer is the current request user, written before the status branch below.
			bill.set("cfm", RequestContext.get().getUserId());
			bill.set("cfmdate", currDate);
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
				DynamicObject goods = entry.getDynamicObject("goods");
				DynamicObject prodpool = entry.getDynamicObject("prodpool");
				// Each entry is expected to reference both a pool and a goods, because their ids
				// are read without null checks.
				prodPoolList.add(entry.getDynamicObject("prodpool").getLong("id"));
				prodIdAndEntryMap.put(entry.getDynamicObject("goods").getLong("id"), entry);
				prodAuditMap.put(entry.getDynamicObject("prodpool").getString("id"), entry);
				prodNumbers.add(entry.getDynamicObject("goods").getString("number"));
				// 添加商品价格更改记录
				GoodsPriceHistoryRecord goodsPriceHistoryRecord = new GoodsPriceHistoryRecord();
				// Uses the old tax price that PmmPriceRequestSubmitPlugin refreshes from product
				// management at submit time.
				goodsPriceHistoryRecord.setLastPrice(entry.getBigDecimal("taxprice_old"));
				goodsPriceHistoryRecord.setGoodsId(goods.getLong("id"));
				goodsPriceHistoryRecord.setGoodsPoolId(prodpool.getLong("id"));
				goodsPriceHistoryRecord.setProtocolId(prodpool.getLong("protocol.id"));
				goodsPriceHistoryRecord.setProtocolEntryId(prodpool.getLong("protocolentry.id"));
				goodsPriceHistoryRecord.setAuditorg(bill.getLong("org.id"));
				// Reads back the cfmdate set above, so it equals currDate.
				goodsPriceHistoryRecord.setAdjustdate(bill.getDate("cfmdate"));
				goodsPriceHistoryRecord.setNote(entry.getString("note"));
				goodsPriceHistoryRecord.setSrcBillType("pmm_priceaudit");
				goodsPriceHistoryRecord.setSrcBillNo(bill.getString("billno"));
				goodsPriceHistoryRecord.setSrcBillId(bill.getString("id"));

				goodsPriceHistoryRecord.setOrigin(bill.getString("origin"));
				goodsPriceHistoryRecord.setCreateDate(bill.getDate("createtime"));
				goodsPriceHistoryRecord.setCreatorId(bill.getLong("creator.id"));
				goodsPriceHistoryRecord.setAuditDate(bill.getDate("cfmdate"));
				// The auditor is the confirmer written to cfm earlier in this loop.
				goodsPriceHistoryRecord.setAuditorId(bill.getLong("cfm"));
				goodsPriceHistoryRecords.add(goodsPriceHistoryRecord);
			}
			// With confirm fixed to agree, this test always passes.
			if ("B".equals(bill.getString("cfmstatus"))) {
				successIds.add(bill.getLong("id"));
			}
		}
		// 商品编码重复时抛出异常，停止后续操作
		if (checkHasSameNumber(prodNumbers)) {
			// checkHasSameNumber either throws or returns false, so processing carries on whenever
			// it returns.
			return;
		}
		// Maps a pool id to its kept ladder tiers, filled only for confirmed bills.
		Map<Long, List<LadderPrice>> poolPricesMap = new HashMap<>(1024);
		if (successIds.size() > 0) {
			QFilter qFilter = new QFilter("id", "in", successIds);
			// Queried with the confirmed bill ids; each result row is one flattened sub-entry,
			// with the aliases qtyfrom, qtyto and ladprice.
			DynamicObjectCollection pricerequests = QueryServiceHelper.query("ent_pricerequest",
					"entryentity.prodpool," + "entryentity.subentryentity.qtyfrom qtyfrom,"
							+ "entryentity.subentryentity.qtyto qtyto,"
							+ "entryentity.subentryentity.ladprice ladprice",
					qFilter.toArray());
			for (DynamicObject row : pricerequests) {
				Long id = row.getLong("entryentity.prodpool");
				// A new list is made per row but replaced by the pool's existing list, so tiers of
				// one pool accumulate across rows.
				List<LadderPrice> prices = new ArrayList<>(1024);
				if (null != poolPricesMap.get(id)) {
					prices = poolPricesMap.get(id);
				}
				LadderPrice ladderPrice = new LadderPrice();
				BigDecimal qtyfrom = row.getBigDecimal("qtyfrom");
				BigDecimal qtyto = row.getBigDecimal("qtyto");
				// A row is kept when either bound is above zero, so rows whose bounds are both zero
				// or empty are dropped, e.g. qtyfrom 0 with qtyto 0, or the empty row of an entry
				// without tiers.
				if ((null != qtyfrom && qtyfrom.compareTo(BigDecimal.ZERO) > 0)
						|| (null != qtyto && qtyto.compareTo(BigDecimal.ZERO) > 0)) {
					ladderPrice.setLadprice(row.getBigDecimal("ladprice"));
					ladderPrice.setQtyfrom(row.getBigDecimal("qtyfrom"));
					ladderPrice.setQtyto(row.getBigDecimal("qtyto"));
					prices.add(ladderPrice);
					// The map entry is written only when a tier is kept, so a pool whose rows are
					// all dropped has no entry and becomes a fixed price below.
					poolPricesMap.put(id, prices);
				}
			}

		}

		// The same options are passed to both the product save and the pool soldpublish.
		OperateOption option = OperateOption.create();
		option.setVariableValue("isStrict", String.valueOf(false));
		option.setVariableValue("ishasright", String.valueOf(true));

		String selectFields = "pricetype,id,taxprice,taxrateid,taxrate,price,unit,salestatus,isgoodvisible,"
				+ "entryentity.orgname,mallstatus,protocol"
				+ ",priceentry.qtyfrom,priceentry.qtyto,priceentry.ladprice";
		// 以下操作意在同步更新商品池
		// 获取商品池数据
		QFilter filter = new QFilter("id", "in", prodPoolList);
		QFilter[] filters = new QFilter[] { filter };
		DynamicObject[] prodPoolDynArray = BusinessDataServiceHelper.load("pmm_prodpool", selectFields, filters);
		// 获取商品管理数据
		String prodSelectFields = DynamicObjectUtil.getSelectfields("pmm_prodmanage", false);// 获取所有字段的select
		DynamicObject[] prodDynArray = BusinessDataServiceHelper.load("pmm_prodmanage", prodSelectFields,
				new QFilter[] { new QFilter("id", "in", prodIdAndEntryMap.keySet()) });
		// 更新商品池数据
		if(prodPoolDynArray.length < 1){
            // When no pool is found, the method returns before any save, so neither the products
            // nor the bills' confirmation status are saved.
            return;
        }
		for (DynamicObject prodPool : prodPoolDynArray) {
			String prodPoolId = prodPool.getString("id");
			// The pool id string matches the key written into prodAuditMap from the entry's pool
			// id.
			prodPool.set("taxprice", prodAuditMap.get(prodPoolId).get("taxprice"));
			prodPool.set("price", prodAuditMap.get(prodPoolId).get("price"));
			prodPool.set("taxrate", prodAuditMap.get(prodPoolId).get("taxrate"));
			prodPool.set("taxrateid", prodAuditMap.get(prodPoolId).get("taxrateid"));
			prodPool.set("unit", prodAuditMap.get(prodPoolId).get("unit"));
			// 阶梯价先清空后重新赋值
			DynamicObjectCollection priceEntries = prodPool.getDynamicObjectCollection("priceentry");
			// Existing tiers are always removed, whichever price type follows.
			priceEntries.clear();
			if (null != poolPricesMap.get(Long.parseLong(prodPoolId))) {
				// 识别为阶梯价，更改pricetype类型
				List<LadderPrice> ladderPrices = poolPricesMap.get(Long.parseLong(prodPoolId));

				// Two or more tiers are sorted ascending by qtyfrom, for example tiers from 10, 1
				// and 5 are written as 1, 5, 10, and the pool becomes type B. A single kept tier
				// is not written, and the pool becomes fixed-price type A with no tiers.
				if (ladderPrices.size() > 1) {
					ladderPrices = ladderPrices.stream().sorted(Comparator.comparing(LadderPrice::getQtyfrom))
							.collect(Collectors.toList());
					for (LadderPrice price : ladderPrices) {
						DynamicObject priceEntry = priceEntries.addNew();
						priceEntry.set("qtyfrom", price.getQtyfrom());
						priceEntry.set("qtyto", price.getQtyto());
						priceEntry.set("ladprice", price.getLadprice());
					}
					prodPool.set("pricetype", "B");
				} else {
					// 判断为一口价，并移除阶梯价
					prodPool.set("priceentry", priceEntries);
					prodPool.set("pricetype", "A");
				}
			} else {
				// 判断为一口价，并移除阶梯价
				prodPool.set("priceentry", priceEntries);
				prodPool.set("pricetype", "A");
			}

		}
		
		// 更新商品池数据
		for (DynamicObject prodPool : prodPoolDynArray) {
			String prodPoolId = prodPool.getString("id");
			prodPool.set("taxprice", prodAuditMap.get(prodPoolId).get("taxprice"));
			prodPool.set("price", prodAuditMap.get(prodPoolId).get("price"));
			prodPool.set("taxrate", prodAuditMap.get(prodPoolId).get("taxrate"));
			prodPool.set("taxrateid", prodAuditMap.get(prodPoolId).get("taxrateid"));
			prodPool.set("unit", prodAuditMap.get(prodPoolId).get("unit"));
		}
		
		// 更新商品管理数据
		for (DynamicObject prod : prodDynArray) {
			// Every loaded product gets the new adjust date, even when its prices are not copied.
			prod.set("adjustdate", currDate);
			// The entry comes from the goods-id map, so with several entries for one goods the
			// last one supplies the prices.
			DynamicObject entry = prodIdAndEntryMap.get(prod.getLong("id"));
			// 商品池商品关联了协议时，价格不同步到商品管理
			if (entry.getDynamicObject("prodpool").getDynamicObject("protocol") == null) {
				prod.set("taxprice", entry.get("taxprice"));
				// The shop price takes the entry's tax price, not its shopprice field.
				prod.set("shopprice", entry.get("taxprice"));
				prod.set("price", entry.get("price"));
				prod.set("taxrate", entry.get("taxrate"));
				prod.set("taxrateid", entry.get("taxrateid"));
				prod.set("unit", entry.get("unit"));
			}
		}
		// Products are saved first; CommonUtil.check on each result runs before the next step is
		// reached.
		CommonUtil.check(OperationServiceHelper.executeOperate("save", "pmm_prodmanage", prodDynArray, option));
		// soldpublish同步保存商品池
		CommonUtil.check(
				OperationServiceHelper.executeOperate("soldpublish", "pmm_prodpool", prodPoolDynArray, option));
		// 保存调价单的确认状态
		CommonUtil.check(SaveServiceHelper.saveOperate("save", "pmm_priceaudit", bills, OperateOption.create()));
		// 增加商品价格更改记录
		PmmGoodsPriceService pmmGoodsPriceService = new PmmGoodsPriceServiceImpl();
		// One history record is added per entry, so a goods in two entries gets two records.
		pmmGoodsPriceService.addGoodsPriceHistoryRecords(goodsPriceHistoryRecords);
		
	}

	/**
	 * Queries products whose number is in the set and throws one exception listing every number
	 * that occurs on more than one row. For example, three rows numbered P1 give two messages.
	 * When no number repeats, it returns false.
	 */
	private boolean checkHasSameNumber(Set<String> numbers) {
		QFilter qFilter = new QFilter("number", "in", numbers);
		DynamicObjectCollection prods = QueryServiceHelper.query("pmm_prodmanage", "id,number", qFilter.toArray());
		Set<String> seenNumbers = new HashSet<>(prods.size());
		StringBuilder sb = new  StringBuilder();
		for (DynamicObject prod : prods) {
			if (seenNumbers.contains(prod.getString("number"))) {
				String message = ResManager.loadKDString("\u5546\u54c1\u7f16\u7801\u201c%s\u201d\u5728\u5546\u54c1\u7ba1\u7406\u5b58\u5728\u91cd\u590d\uff0c\u8bf7\u8054\u7cfb\u7ba1\u7406\u5458\u5904\u7406\u3002",
						"PmmPriceAuditAcceptOp_1", "scm-pmm-opplugin",
						new Object[0]);
				// The message variant depends on MalOrderUtil.getDefaultMalVersion; both take the
				// number through %s.
				if(MalOrderUtil.getDefaultMalVersion()){
					message = ResManager.loadKDString("\u5546\u54c1\u7f16\u7801\u201c%s\u201d\u5728\u81ea\u5efa\u5546\u54c1\u6c60\u5b58\u5728\u91cd\u590d\uff0c\u8bf7\u8054\u7cfb\u7ba1\u7406\u5458\u5904\u7406\u3002",
							"PmmPriceAuditAcceptOp_2", "scm-pmm-opplugin",
							new Object[0]);
				}
				sb.append(String.format(message, prod.getString("number")));
			} else {
				seenNumbers.add(prod.getString("number"));
			}
		}
		if (sb.length() > 0) {
			throw new KDBizException(sb.toString());
		}
		return false;
	}

}
