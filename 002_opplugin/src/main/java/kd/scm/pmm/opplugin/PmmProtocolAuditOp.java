/*
 * Handles the audit of supply protocols in two stages. Before the transaction, it sets each
 * protocol's protocolstatus from its dates, prosource and issrm flag, sets confirmstatus from
 * issrm, and empties the org entries when purmode is "1". After the transaction, it finds party-B
 * suppliers whose mallstatus is not "B" and builds one supplier audit bill per protocol for them
 * through setSuprequestData and setSupDefaultValue. It saves those bills and marks the suppliers
 * as selling only if that save succeeds. Finally, createPurplan deletes and rebuilds the purchase
 * plans of the protocols not flagged differentarea, and throws if that save fails.
 */
package kd.scm.pmm.opplugin;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.AfterOperationArgs;
import kd.bos.entity.plugin.args.BeforeOperationArgs;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.scm.common.util.DateUtil;
import kd.scm.common.util.ExceptionUtil;

/**
 * Description:供应协议审核插件
 */

public class PmmProtocolAuditOp extends AbstractOperationServicePlugIn {
	private static final Log log = LogFactory.getLog(PmmProtocolAuditOp.class.getName());

	@Override
	public void onPreparePropertys(PreparePropertysEventArgs e) {
		// Registers every field the before and after hooks read, so the platform loads them onto
		// the operation's data entities.
		e.getFieldKeys().add("issrm");
		e.getFieldKeys().add("protocolstatus");
		e.getFieldKeys().add("confirmstatus");
		e.getFieldKeys().add("partyb");//乙方供应商
		e.getFieldKeys().add("partyb.bizpartner");
		e.getFieldKeys().add("partyb.group");//乙方集团
		e.getFieldKeys().add("org");
		e.getFieldKeys().add("entryentity.orgname");
		e.getFieldKeys().add("purmode");
		e.getFieldKeys().add("invaliddate");
		e.getFieldKeys().add("effectdate");
		e.getFieldKeys().add("prosource");
		e.getFieldKeys().add("differentarea");
	}

	@Override
	public void beforeExecuteOperationTransaction(BeforeOperationArgs e) {
		super.beforeExecuteOperationTransaction(e);
		DynamicObject[] dataEntities = e.getDataEntities();
		// One timestamp is taken before the loop, so every protocol in the batch is compared
		// against the same instant.
		Date now=TimeServiceHelper.now();
		for (DynamicObject obj : dataEntities) {
			// "A" is the default. The two checks below can never both match, because the second
			// needs a prosource other than "2" and an invalid date whose end is already past,
			// which the first condition's date branch excludes.
			obj.set("protocolstatus", "A");
			Date invaliddate = obj.getDate("invaliddate");
			Date effectdate = obj.getDate("effectdate");
			String prosource=obj.getString("prosource");
			// Non-SRM protocols get "B" either when prosource is "2", whatever the dates, or when
			// effectdate is before now and invaliddate is absent or, after getFormatEndDate
			// formatting and parsing back, still after now. For example, effectdate yesterday with
			// no invaliddate gives "B".
			if ((!obj.getBoolean("issrm")) && ("2".equals(prosource)||(effectdate.before(now)&&(null==invaliddate||(null!=invaliddate&&DateUtil.string2date(DateUtil.getFormatEndDate(invaliddate),"yyyy-MM-dd HH:mm:ss").after(now)))))) {
				obj.set("protocolstatus", "B");
			}
			// Non-SRM protocols with a prosource other than "2" get "C" once the parsed end of
			// invaliddate lies before now, so prosource "2" protocols never reach "C" in this
			// step.
			if ((!obj.getBoolean("issrm"))&&(!"2".equals(prosource))&&null!=invaliddate&&DateUtil.string2date(DateUtil.getFormatEndDate(invaliddate),"yyyy-MM-dd HH:mm:ss").before(now)) {
				obj.set("protocolstatus", "C");
			}
			// confirmstatus depends only on issrm: "B" for SRM protocols and "A" for all others.
			if(obj.getBoolean("issrm")) {
				obj.set("confirmstatus", "B");
			}else {
				obj.set("confirmstatus", "A");
			}
			
			// For purmode "1" the org rows are emptied before the save, so createPurplan later
			// builds that protocol's plan with no entry rows.
			if ("1".equals(obj.getString("purmode"))) {
				DynamicObjectCollection entryentity = obj.getDynamicObjectCollection("entryentity");
				entryentity.clear();
				obj.set("entryentity", entryentity);				
			}
		}
	}
	

	@Override
	public void afterExecuteOperationTransaction(AfterOperationArgs e) {
		super.afterExecuteOperationTransaction(e);
		// proSupMap maps protocol id to party-B supplier id, and only protocols with a partyb get
		// an entry; proOrgMap maps every protocol id to its org.
		Map<Long,Long>  proSupMap = new HashMap<>(1024);
		Map<Long,DynamicObject>   proOrgMap = new HashMap<>(1024);
		DynamicObject[] dataEntities = e.getDataEntities();
		Set<Long> supplierIDs = new HashSet<>(1024);
		for(DynamicObject info:dataEntities){
			if(null!=info.getDynamicObject("partyb")) {
				supplierIDs.add(info.getDynamicObject("partyb").getLong("id"));
				proSupMap.put(info.getLong("id"), info.getDynamicObject("partyb").getLong("id"));
			}
			proOrgMap.put(info.getLong("id"), info.getDynamicObject("org"));
		}
		// Suppliers already in mallstatus "B" are filtered out here, so they get no audit bill and
		// are not saved again.
		QFilter qFilter = new QFilter("id","in",supplierIDs);
		qFilter.and(new QFilter("mallstatus", "!=", "B"));  // 不是售卖中
		String selector = "mallstatus,malldate,bizpartner,group";
		DynamicObject[] malsuppliers = BusinessDataServiceHelper.load("bd_malsupplier",selector, qFilter.toArray());
		Date currDate = TimeServiceHelper.now();
		Set<Long> mallstatusSup = new HashSet<>(1024);
		Map<Long,DynamicObject> supIdDynMap = new HashMap<>(1024);
		for(DynamicObject sup:malsuppliers) {
			// These changes stay in memory and are written only in the success branch of the
			// audit-bill save below.
			sup.set("mallstatus", "B"); //售卖中
			sup.set("malldate", currDate); //生效日期
			mallstatusSup.add(sup.getLong("id"));
			supIdDynMap.put(sup.getLong("id"), sup);
		}
		// Because the loop runs per protocol, several protocols sharing one supplier each produce
		// their own audit bill, each carrying its own protocol's org.
		List<DynamicObject> proauditCols = new ArrayList<>(1024);
		for(Map.Entry<Long,Long> supMap:proSupMap.entrySet()) {
			Long supplierId = supMap.getValue();
			Long protocolID = supMap.getKey();
			// A supplier missing from mallstatusSup was either already selling or not loaded, so
			// its protocol is skipped.
			if(!mallstatusSup.contains(supplierId)) {
				continue;
			}
			DynamicObject org = proOrgMap.get(protocolID);
			DynamicObject supplier = supIdDynMap.get(supplierId);
			DynamicObject dynamicObject = setSuprequestData(supplier , org);
			proauditCols.add(dynamicObject);
		}
		if(proauditCols.size()>0) {
			OperateOption option = OperateOption.create();
			// The same two option variables are passed to every save and download operation these
			// plugins trigger.
			option.setVariableValue("isStrict", "false");
			option.setVariableValue("ishasright", "true");
			OperationResult saveResult = OperationServiceHelper.executeOperate("save", "pmm_supplieraudit",proauditCols.toArray(new DynamicObject[0]), option);
			// A failed audit-bill save is only logged and does not abort the operation; the
			// suppliers then keep their previous mallstatus because they are saved only in the
			// else branch.
			if (!saveResult.isSuccess()) {
				String msg = ExceptionUtil.getErrorInfoDetails(saveResult.getAllErrorOrValidateInfo());
				log.error(msg);
			} else {
				if(malsuppliers.length>0) {
					SaveServiceHelper.save(malsuppliers);
				}
			}
		}
		
		// Purchase plans are rebuilt whether or not any audit bills were created or saved.
		createPurplan(dataEntities);
	}
	
	/**
	 * 生成采购方案
	 */
	private void createPurplan(DynamicObject[] dataEntities) {
		
		// needCreateDyn and protocolIds collect the same protocols: those not flagged
		// differentarea.
		List<DynamicObject> needCreateDyn = new ArrayList<>(1024);
		Set<Long> protocolIds = new HashSet<>(1024);
		for(DynamicObject row:dataEntities) {
			//非异地协议生成采购方案
			if(!row.getBoolean("differentarea")) {
				needCreateDyn.add(row);
				protocolIds.add(row.getLong("id"));
			}
		}
		//删除采购方案
		if(protocolIds.size()>0) {
			log.info("protocolIds="+SerializationUtils.toJsonString(protocolIds));
			QFilter qFilter = new QFilter("protocol.id","in",protocolIds);
			// Existing plans for these protocols are deleted first, so auditing a protocol again
			// leaves one fresh plan rather than adding another.
			DeleteServiceHelper.delete("pmm_purchaseplan", qFilter.toArray());
		}
		
		if(needCreateDyn.size()>0) {
			List<DynamicObject> needSaveDyn = new ArrayList<>(1024);
			for(DynamicObject info:needCreateDyn) {
				String purmode = info.getString("purmode"); //采购模式
				DynamicObjectCollection entryCol = info.getDynamicObjectCollection("entryentity");
				DynamicObject purPlan = BusinessDataServiceHelper.newDynamicObject("pmm_purchaseplan");
				String name="";
				// purmode picks the localized plan name: "1", "2" and "3" each load their own
				// resource string, and any other value leaves the name empty.
				if(purmode.equals("1")) {
					name = ResManager.loadKDString("集团集采方案", "PmmProtocolAuditOp_2", "scm-pmm-opplugin",
							new Object[0]);
				}
				if(purmode.equals("2")) {
					name = ResManager.loadKDString("区域集采方案", "PmmProtocolAuditOp_3", "scm-pmm-opplugin",
							new Object[0]);
				}
				if(purmode.equals("3")) {
					name = ResManager.loadKDString("公司自采方案", "PmmProtocolAuditOp_4", "scm-pmm-opplugin",
							new Object[0]);
				}
				purPlan.set("name", name);
				purPlan.set("protocol", info);
				purPlan.set("enable", "1");
				
				DynamicObjectCollection purPlanEntries = purPlan.getDynamicObjectCollection("entryentity");
				purPlanEntries.clear();
				
				// Each protocol org row yields one plan entry holding only that org's id.
				for(DynamicObject row:entryCol) {
					Long orgId = row.getLong("orgname.id");
					DynamicObject entryInfo = purPlanEntries.addNew();
					entryInfo.set("org_id", orgId);
				}
				needSaveDyn.add(purPlan);
			}
			
			OperateOption saveOption = OperateOption.create();
			saveOption.setVariableValue("isStrict", "false");
			saveOption.setVariableValue("ishasright", "true");
			OperationResult saveResult = OperationServiceHelper.executeOperate("save", "pmm_purchaseplan",
					needSaveDyn.toArray(new DynamicObject[0]), saveOption);
			// Unlike the audit-bill save, this failure is both logged and rethrown as
			// KDBizException, with the localized prefix followed by the result message.
			if (!saveResult.isSuccess()) {
				log.error(ExceptionUtil.getErrorInfoDetails(saveResult.getAllErrorOrValidateInfo()));
				String msg = ResManager.loadKDString("采购方案保存失败,原因：", "PmmProtocolAuditOp_5", "scm-pmm-opplugin",
						new Object[0]);
				throw new KDBizException(msg+saveResult.getMessage());
			}
		}
	}
	
	/**
	 * 构建供应商认证单
	 */
	private DynamicObject setSuprequestData(DynamicObject supplier, DynamicObject org) {
		// Builds one supplier audit bill. The org comes from the protocol and the other fields
		// come from setSupDefaultValue.
		DynamicObject supplieraudit = ORM.create().newDynamicObject("pmm_supplieraudit");
		setSupDefaultValue(supplieraudit, supplier);
		supplieraudit.set("org", org);
		return supplieraudit;
	}

	/**
	 * 供应商信息认证单等默认值设置
	 */
	private void setSupDefaultValue(DynamicObject model, DynamicObject supplier) {
		// 设置供应商认证
		model.set("supplier", supplier);
		model.set("biztype", 1); // 供应商上线
		// bizpartner and group are copied from the loaded supplier, which is why the load selector
		// in afterExecuteOperationTransaction includes them.
		model.set("bizpartner", supplier.get("bizpartner"));
		model.set("group", supplier.get("group"));
		model.set("billdate",TimeServiceHelper.now());
		model.set("reason", ResManager.loadKDString("协议生成", "PmmProtocolAuditOp_0", "scm-pmm-opplugin",
				new Object[0]));
		model.set("origin", "3");
		// The bill is created directly with billstatus "C", cfmstatus "B", origin "3" and a fixed
		// localized suggestion.
		model.set("billstatus", "C");
		model.set("cfmstatus","B");
		model.set("suggestion", ResManager.loadKDString("同意", "PmmProtocolAuditOp_1", "scm-pmm-opplugin",
				new Object[0]));
	}
}
