/*
 * Confirms or rejects a batch of price-adjustment bills (pmm_priceaudit) and pushes approved
 * prices into product pool and product management records. When the form is created it stamps the
 * current user as auditor and, in batch mode, caches the selected bill id string under "select".
 * beforeDoOperation reads that cache, blocks the operation if any bill is not in status "A", and
 * runs confirm for the "confirm" key. updatePrice reloads the bills from the show parameter's id
 * list, stamps the confirmation fields and builds one price-history record per entry. For result
 * "B" it checks for duplicate product numbers, rebuilds ladder prices on the pool records and
 * copies prices into product records before saving. The bills are then saved and the history
 * records written, and confirm closes the view only when updatePrice returns true.
 */
package kd.scm.pmm.formplugin;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.EventObject;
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
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.MessageTypes;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.scm.common.util.CommonUtil;
import kd.scm.common.util.DynamicObjectUtil;
import kd.scm.common.util.MalOrderUtil;
import kd.scm.common.util.StringConversionUtil;
import kd.scm.malcore.domain.GoodsPriceHistoryRecord;
import kd.scm.pmm.business.model.prodpool.LadderPrice;
import kd.scm.pmm.business.service.PmmGoodsPriceService;
import kd.scm.pmm.business.service.impl.PmmGoodsPriceServiceImpl;

/**
 * @Description 价格调整单-确认结果
 */
public class PmmPriceAuditcfm extends AbstractFormPlugin{

	private static Log log = LogFactory.getLog(PmmPriceAuditcfm.class);
	/**
	 * Operation key that beforeDoOperation sends on to confirm().
	 */
	private static final String KEY_CONFIRM = "confirm";
	private static final String BILLSTATUS = "billstatus";
	private static final String SUPPLIERNAME = "suppliername";
	private static final String SUPPLIERID = "supplierid";
	private static final String BIZTYPE = "biztype";
	private static final String RESULT = "result";
	private static final String NAME = "name";
	private static final String BILLID = "billid";
	private static final String CFMSTATUS = "cfmstatus";
	private static final String CONFIRMEND = "confirmend";
	private static final String SHOPPRICE = "shopprice";
	private static final String ENTRYENTITY = "entryentity";
	private static final String GOODS = "goods";
	private static final String BILLIDLIST = "billidlist";
	private static final String MODE = "mode";
	
	
	private static final String SOURCE_SHARING = "1";
	
	@Override
	public void afterCreateNewData(EventObject e) {
		// The auditor field gets the id of the user who opens the form.
		this.getModel().setValue("auditor", RequestContext.get().getUserId());
		
		
		FormShowParameter showParameter = this.getView().getFormShowParameter();
		// A single string of bill ids, which StringConversionUtil.conversion later splits into a
		// list.
		String selectcol = (String) showParameter.getCustomParam(BILLIDLIST);
		String auditMode = (String) showParameter.getCustomParam(MODE);
		
		//判定是否是批量审批，是则缓存billidlist的ID
		if (null != auditMode && auditMode.equalsIgnoreCase("batch")) {
			//缓存选中的单据ID
			
			IPageCache cache = getPageCache();
			// Stored only in batch mode, and beforeDoOperation reads the ids back from this key.
			cache.put("select", selectcol);
			log.info("$$$$82" + this.getPageCache().get("select"));
		}
	}

	@Override
	public void beforeDoOperation(BeforeDoOperationEventArgs args) {
		super.beforeDoOperation(args);
		String operateKey = ((AbstractOperate) args.getSource()).getOperateKey();
		// Each id is parsed with Long.valueOf, so an id that is not numeric throws
		// NumberFormatException here.
		ArrayList<String> allBillid = StringConversionUtil.conversion(this.getPageCache().get("select"));
		List<Long> billIds = new ArrayList<>();
		allBillid.forEach(id -> billIds.add(Long.valueOf(id)));
		StringBuilder sb = new StringBuilder();
		QFilter filter = new QFilter("id","in",billIds);
		QFilter[] filters = { filter };
		DynamicObjectCollection objs = QueryServiceHelper.query("pmm_priceaudit","id,org,billno,cfmstatus",filters);
		for (DynamicObject obj : objs) {
			String cfmstatus = obj.getString(CFMSTATUS);
			// The first bill whose cfmstatus is not "A" shows a message naming its bill number and
			// ends the handler, so confirm() is not reached and the builder holds only that one
			// message.
			if(!"A".equals(cfmstatus)) {
				String msg = ResManager.loadKDString("申请单号等于{0}的调价申请单不是待审批的状态，不能审批。","PmmPriceAuditcfm_0","scm-pmm-formplugin",obj.getString("billno"));
				sb.append(msg).append('\n');
				this.getView().showMessage(String.valueOf(sb));
				return;
			}
		}
		// Only the confirm key does any work; other keys pass through unchanged.
		switch (operateKey) {
		case KEY_CONFIRM:
			confirm();
			break;
		default:
			break;
		}
	}
	
	/**
	 * The form is closed only when updatePrice went through; when it stopped early with a message
	 * the form stays open.
	 */
	private void confirm() {
		IDataModel model = this.getModel();
		IFormView view = this.getView();
		// The server time is taken once, so cfmdate on the bills and adjustdate on the products
		// share the same value.
		Date currDate = TimeServiceHelper.now();
		if (updatePrice(model, view, currDate)) {
			view.close();
		}
	}
	
	/**
	 * @Title: updatePrice
	 * @Description: 调价单确认后更改商品库字段值
	 * @param model
	 * @param view
	 * @param currDate
	 * @return false when it stopped early with a message
	 */
	private boolean updatePrice(IDataModel model, IFormView view, Date currDate) {
		// Keyed by pool id as a string; if two entries point to the same pool, the later entry
		// wins, and the goods-id map below behaves the same way.
		Map<String, DynamicObject> prodAuditMap = new HashMap<>();
		List<Object> prodPoolList = new ArrayList<>();
		Map<Long, DynamicObject> prodIdAndEntryMap = new HashMap<>();
		FormShowParameter showParameter = this.getView().getFormShowParameter();
		String selectcol = (String) showParameter.getCustomParam(BILLIDLIST);
		log.info("$$$$225" + selectcol);
		// These ids come from the show parameter, not from the page cache that beforeDoOperation
		// checked.
		List<String> allBillid = StringConversionUtil.conversion(selectcol);
		log.info("$$$$227" + this.getPageCache().get("select"));
		List<Long> billIds = new ArrayList<>();
		allBillid.forEach(id -> billIds.add(Long.valueOf(id)));
		
		QFilter billidFilter = new QFilter("id", "in", billIds);
		// The nested prodpool.protocol fields are loaded here so the history records and the
		// protocol check below need no further loads.
		DynamicObject[] bills = BusinessDataServiceHelper.load("pmm_priceaudit",
			"creator,createtime,origin,id,billno,org,cfmdate,billstatus,suggestion,cfmstatus,cfmdate,cfm,entryentity.goods,entryentity.note,entryentity.class,entryentity.shopprice,entryentity.taxprice,entryentity.price,entryentity.taxrate,entryentity.taxrateid,entryentity.prodpool,entryentity.prodpool.protocol,entryentity.prodpool.protocolentry,entryentity.unit,entryentity.taxprice_old"
			, new QFilter[]{billidFilter});

		// The set removes duplicates within the batch, so checkHasSameNumber can only report
		// numbers repeated among existing product records.
		Set<String> prodNumbers = new HashSet<>(bills.length);

		// 调价记录
		List<GoodsPriceHistoryRecord> goodsPriceHistoryRecords = new ArrayList<>(16);
		
		for (DynamicObject bill : bills) {
			DynamicObjectCollection entries = bill.getDynamicObjectCollection(ENTRYENTITY);
			// The opinion and the result chosen on this form are copied onto every bill in the
			// batch.
			bill.set("suggestion", model.getValue("opinion"));
			bill.set("cfm", RequestContext.get().getUserId());
			bill.set("cfmdate", currDate);
			bill.set(CFMSTATUS, model.getValue(RESULT));
			//可能一次审批多笔单据， 每笔单据中可能有多笔商品。
			for (DynamicObject entry : entries) {
				DynamicObject goods = entry.getDynamicObject(GOODS);
				// Each entry must reference goods and a pool, because a null for either throws
				// NullPointerException below.
				DynamicObject prodpool = entry.getDynamicObject("prodpool");
				//获取当前分录商品所关联的商品池单据
				prodPoolList.add(prodpool.getLong("id"));
				prodAuditMap.put(prodpool.getString("id"), entry);
				
				prodIdAndEntryMap.put(goods.getLong("id"), entry);
				
				prodNumbers.add(goods.getString("number"));

				// 驳回或者通过都生成调价记录
				GoodsPriceHistoryRecord goodsPriceHistoryRecord = new GoodsPriceHistoryRecord();
				goodsPriceHistoryRecord.setLastPrice(entry.getBigDecimal("taxprice_old")); // 修改前价格
				goodsPriceHistoryRecord.setGoodsId(goods.getLong("id")); // 商品id
				goodsPriceHistoryRecord.setGoodsId(goods.getLong("id"));
				goodsPriceHistoryRecord.setGoodsPoolId(prodpool.getLong("id"));
				goodsPriceHistoryRecord.setProtocolId(prodpool.getLong("protocol.id"));
				goodsPriceHistoryRecord.setProtocolEntryId(prodpool.getLong("protocolentry.id"));

				goodsPriceHistoryRecord.setAuditorg(bill.getLong("org.id"));
				// cfmdate is read back from the bill just stamped, so it equals currDate.
				goodsPriceHistoryRecord.setAdjustdate(bill.getDate("cfmdate")); // 调价时间
				goodsPriceHistoryRecord.setNote(entry.getString("note")); // 备注
				goodsPriceHistoryRecord.setSrcBillType("pmm_priceaudit");
				goodsPriceHistoryRecord.setSrcBillNo(bill.getString("billno"));
				goodsPriceHistoryRecord.setSrcBillId(bill.getString("id"));
				goodsPriceHistoryRecord.setOrigin(bill.getString("origin"));
				goodsPriceHistoryRecord.setCreateDate(bill.getDate("createtime"));
				goodsPriceHistoryRecord.setCreatorId(bill.getLong("creator.id"));

				// 审批日期
				goodsPriceHistoryRecord.setAuditDate(bill.getDate("cfmdate"));
				// 审批人
				goodsPriceHistoryRecord.setAuditorId(bill.getLong("cfm"));
				goodsPriceHistoryRecords.add(goodsPriceHistoryRecord);
			}
		}
		OperateOption option = OperateOption.create();
		// These option values go to every save and operation call that follows.
		option.setVariableValue("isStrict", String.valueOf(false));
		option.setVariableValue("ishasright", String.valueOf(true));
		
		//审核通过时检查申请单的商品编码在商品管理中是否重复
		if ("B".equals(String.valueOf(model.getValue(RESULT)))) {
			if (checkHasSameNumber(prodNumbers)) {
				return false;
			}
		}
		//审核
		if ("B".equals(String.valueOf(model.getValue(RESULT)))) {
			//查询申请单阶梯价格
			QFilter qFilter = new QFilter("id","in", billIds);
			// Each row is one ladder line flattened together with its pool id, selected with the
			// same bill id list.
			DynamicObjectCollection pricerequests= QueryServiceHelper.query("ent_pricerequest", "entryentity.prodpool,entryentity.subentryentity.qtyfrom qtyfrom,entryentity.subentryentity.qtyto qtyto,entryentity.subentryentity.ladprice ladprice",qFilter.toArray());
			//商品阶梯价格 Map（商品池ID，阶梯报价List)
			Map<Long, List<LadderPrice>> poolPricesMap = new HashMap<>(1024);
			for(DynamicObject row:pricerequests ) {
				Long	id = row.getLong("entryentity.prodpool");
				List<LadderPrice> prices = new ArrayList<>(1024);
				// Rows for the same pool accumulate in one list.
				if(null != poolPricesMap.get(id)) {
					prices = poolPricesMap.get(id);
				}
				LadderPrice	ladderPrice=new	LadderPrice();
				BigDecimal	qtyfrom	= row.getBigDecimal("qtyfrom");
				BigDecimal	qtyto	= row.getBigDecimal("qtyto");
				// A row is skipped only when both quantities are present and not positive, e.g. 0
				// to 0 is dropped while 0 to 10 is kept; a skipped row leaves the map unchanged.
				if(null != qtyfrom && qtyfrom.compareTo(BigDecimal.ZERO)<=0 && null != qtyto && qtyto.compareTo(BigDecimal.ZERO)<=0 ) {
					continue;
				}
				ladderPrice.setLadprice(row.getBigDecimal("ladprice"));
				ladderPrice.setQtyfrom(row.getBigDecimal("qtyfrom"));
				ladderPrice.setQtyto(row.getBigDecimal("qtyto"));
				prices.add(ladderPrice);
				poolPricesMap.put(	id	,	prices	);
			}

			String selectFields = "pricetype,id,taxprice,taxrateid,taxrate,price,unit,salestatus,isgoodvisible,entryentity.orgname,mallstatus,protocol,priceentry.qtyfrom,priceentry.qtyto,priceentry.ladprice";
			QFilter filter = new QFilter("id", "in", prodPoolList);
			QFilter[] filters = { filter };
			DynamicObject[] prodPoolDynArray = BusinessDataServiceHelper.load("pmm_prodpool",selectFields,filters);
			String prodSelectFields = DynamicObjectUtil.getSelectfields("pmm_prodmanage", false);
			DynamicObject[] prodDynArray = BusinessDataServiceHelper.load("pmm_prodmanage", prodSelectFields,new QFilter[] {new QFilter("id", "in", prodIdAndEntryMap.keySet())});
			
			// When none of the referenced pools load, it stops before any save and the form stays
			// open.
			if (prodPoolDynArray.length < 1) {
				view.showMessage(
						ResManager.loadKDString("没有符合条件的商品","PmmPriceAuditcfm_2", "scm-pmm-formplugin"));
				return false;
			}
			for (DynamicObject prodPool : prodPoolDynArray) {
				String prodPoolId = prodPool.getString("id");
				// Pool ids were collected from the entries, so every loaded pool has a matching
				// entry in prodAuditMap.
				prodPool.set("taxprice", prodAuditMap.get(prodPoolId).get("taxprice"));
				prodPool.set("price", prodAuditMap.get(prodPoolId).get("price"));
				prodPool.set("taxrate", prodAuditMap.get(prodPoolId).get("taxrate"));
				prodPool.set("taxrateid", prodAuditMap.get(prodPoolId).get("taxrateid"));
				prodPool.set("unit", prodAuditMap.get(prodPoolId).get("unit"));
				//阶梯商品
				
				DynamicObjectCollection priceEntries = prodPool.getDynamicObjectCollection("priceentry");
				// Existing ladder rows are always cleared before the rebuild.
				priceEntries.clear();
				if(null != poolPricesMap.get(Long.parseLong(prodPoolId))) {
				  	List<LadderPrice> ladderPrices = poolPricesMap.get(Long.parseLong(prodPoolId));
				  	//根据阶梯量From进行排序
		 	 		if (ladderPrices.size() > 1) {
		 	 			ladderPrices = ladderPrices.stream().sorted(Comparator.comparing(LadderPrice::getQtyfrom)).collect(Collectors.toList()); 
		 	 		} else {
		 	 			prodPool.set("priceentry", priceEntries);
		 	 			prodPool.set("pricetype", "A");
		 	 			continue;
		 	 		}

				  	for (LadderPrice price:ladderPrices) {
				  		 DynamicObject	priceEntry = priceEntries.addNew();
				  		 priceEntry.set("qtyfrom", price.getQtyfrom());
				  		 priceEntry.set("qtyto", price.getQtyto());
				  		 priceEntry.set("ladprice", price.getLadprice());
				  		 
				  	}
				  	prodPool.set("pricetype", "B");
				}else {
					prodPool.set("priceentry", priceEntries);
					prodPool.set("pricetype", "A");
				}
			}
			
			
			// Products are matched to their entry by goods id.
			for (DynamicObject prod : prodDynArray) {

				
				// Every loaded product gets the adjust date, whether or not its prices change.
				prod.set("adjustdate", currDate);
				DynamicObject entry = prodIdAndEntryMap.get(prod.getLong("id"));

				
				// Prices are copied only when the entry's pool has no protocol; protocol-bound
				// products keep their current prices.
				if(entry.getDynamicObject("prodpool").getDynamicObject("protocol") == null){
					prod.set("taxprice", entry.get("taxprice"));
					prod.set(SHOPPRICE, entry.get("taxprice"));
					prod.set("price", entry.get("price"));
					prod.set("taxrate", entry.get("taxrate"));
					prod.set("taxrateid", entry.get("taxrateid"));
					prod.set("unit", entry.get("unit"));
				}
			}
			// Products are saved before the pools are published, and both happen before the bills
			// are saved.
			CommonUtil.check(OperationServiceHelper.executeOperate("save", "pmm_prodmanage", prodDynArray, option));
			
			CommonUtil.check(OperationServiceHelper.executeOperate("soldpublish", "pmm_prodpool", prodPoolDynArray, option));
		}
		// Bills are saved for any result, not only for approval.
		OperationResult saveResult = SaveServiceHelper.saveOperate("save", "pmm_priceaudit", bills, option);
		// A failed save stops here with its errors, so no history is written and the form stays open.
		CommonUtil.check(saveResult);
		// The history records below are written for both results, after the bills are saved.
		if ("D".equals(String.valueOf(model.getValue(RESULT)))) {
			// "D" gets a plain success message; any other result, including "B", reports that
			// prices were updated.
			this.getView().showMessage(ResManager.loadKDString("操作成功", "PmmPriceAuditcfm_5", "scm-pmm-formplugin"));
		} else {
			this.getView().showMessage(ResManager.loadKDString("操作成功，已更新商品价格", "PmmPriceAuditcfm_4", "scm-pmm-formplugin"));
		}
		
		//保存驳回和通过的调价记录
		PmmGoodsPriceService pmmGoodsPriceService = new PmmGoodsPriceServiceImpl();
		// One record per entry is written, for rejected bills as well as approved ones.
		pmmGoodsPriceService.addGoodsPriceHistoryRecords(goodsPriceHistoryRecords);
		return true;
	}

	/**
	 * Queries products with these numbers and reports every row after the first that repeats a
	 * number, e.g. three rows numbered P1 give two messages. On any hit it shows an "approval
	 * failed" box and returns true.
	 */
	private boolean checkHasSameNumber(Set<String> numbers) {
		QFilter qFilter = new QFilter("number", "in", numbers);
		DynamicObjectCollection prods = QueryServiceHelper.query("pmm_prodmanage","id,number",qFilter.toArray());
		Set<String> seenNumbers = new HashSet<>(prods.size());
		StringBuilder sb = new StringBuilder();

		for (DynamicObject prod : prods) {
			if (seenNumbers.contains(prod.getString("number"))) {
				String message = ResManager.loadKDString("商品编码“%s”在商品管理存在重复，请联系管理员处理。","PmmPriceAuditcfm_6", "scm-pmm-formplugin");
				// The message names the product pool instead of product management when the
				// default mall version flag is set.
				if (MalOrderUtil.getDefaultMalVersion()) {
					message = ResManager.loadKDString("商品编码“%s”在商品池存在重复，请联系管理员处理。","PmmPriceAuditcfm_7", "scm-pmm-formplugin");
				}
				sb.append(String.format(message, prod.getString("number")));
			} else {
				seenNumbers.add(prod.getString("number"));
			}
		}
		if (sb.length() > 0) {
			this.getView().showMessage(ResManager.loadKDString("审批失败","PmmPriceAuditcfm_8", "scm-pmm-formplugin"), sb.toString(), MessageTypes.Default);
			return true;
		}
		return false;
	}
	@Override
	public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {
		super.confirmCallBack(messageBoxClosedEvent);
		String callBackId = messageBoxClosedEvent.getCallBackId();
		// Answering Yes on the box with callback id "confirmend" runs confirm() again, and any
		// other answer does nothing.
		if(CONFIRMEND.equals(callBackId)) {
			if (messageBoxClosedEvent.getResult().compareTo(MessageBoxResult.Yes) == 0) {
				confirm();
			}
		}
	}
}
