/*
 * Extends the purchase protocol save operation: it loads the header and entry fields that the
 * validators and hooks read, and registers three validators. Before the transaction, each bill
 * that continues an earlier protocol has that link recorded in two instance fields and then
 * cleared, so the new bill is saved without it. After the transaction, the saved bills' ids are
 * looked up by bill number and written into each source protocol's continueprobillno, so the link
 * now points from the old protocol to the new one. Four cached entity types are then dropped, and
 * purchase plans referenced by bills flagged differentarea are pointed at their protocol.
 */
package kd.scm.pmm.opplugin;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.AfterOperationArgs;
import kd.bos.entity.plugin.args.BeforeOperationArgs;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.scm.pmm.opplugin.validator.PmmProtocolMaterialValidator;
import kd.scm.pmm.opplugin.validator.PmmProtocolSaveValidator;
import kd.scm.pmm.opplugin.validator.PmmProtocolUniqueValidator;

/**
 * @Description 采购协议保存功能扩展
 */
public class PmmProtocolSaveOp extends AbstractOperationServicePlugIn {

	/**
	 * These keys are added so that the header, entryentity and entryentity1 fields are loaded on
	 * the bills handed to the validators and to the hooks below.
	 */
	@Override
	public void onPreparePropertys(PreparePropertysEventArgs e) {
		e.getFieldKeys().add("effectdate");
		e.getFieldKeys().add("invaliddate");
		e.getFieldKeys().add("purmode");
		e.getFieldKeys().add("entryentity.orgname");
		e.getFieldKeys().add("entryentity.orgname.name");
		e.getFieldKeys().add("entryentity.seq");
		e.getFieldKeys().add("partyb");
		e.getFieldKeys().add("continueprobillno");

		e.getFieldKeys().add("entryentity1.material");
		e.getFieldKeys().add("entryentity1.materialname");
		e.getFieldKeys().add("entryentity1.purplanid");
		e.getFieldKeys().add("entryentity1.purorg");
		e.getFieldKeys().add("entryentity1.purorg.name");
		e.getFieldKeys().add("entryentity1.priceeffectdate");
		e.getFieldKeys().add("entryentity1.priceinvaliddate");
		e.getFieldKeys().add("entryentity1.seq");
		e.getFieldKeys().add("continueprobillno");
		e.getFieldKeys().add("differentarea");
	}

	@Override
	public void onAddValidators(AddValidatorsEventArgs e) {
		super.onAddValidators(e);
		e.addValidator(new PmmProtocolSaveValidator());
		e.addValidator(new PmmProtocolMaterialValidator());
		e.addValidator(new PmmProtocolUniqueValidator());

	}

	// 保存原始对象ID
	private Map<Long, String> srcProtocolIDsMap = new HashMap<>(1024);
	// 目标原始对象billno
	private Set<String> tarProtocolBillno = new HashSet<>(1024);

	/**
	 * Fills the two fields that the after hook reads. For example, a bill with billno P-02 whose
	 * continueprobillno holds source protocol 500 adds 500 → P-02 to the map and P-02 to the set.
	 * If two bills name the same source, the later bill in the array replaces the earlier one in
	 * the map.
	 */
	@Override
	public void beforeExecuteOperationTransaction(BeforeOperationArgs e) {
		super.beforeExecuteOperationTransaction(e);
		DynamicObject[] dataEntities = e.getDataEntities();
		for (DynamicObject info : dataEntities) {
			DynamicObject srcProtocol = info.getDynamicObject("continueprobillno");
			if (null != info.getDynamicObject("continueprobillno")) {
				srcProtocolIDsMap.put(srcProtocol.getLong("id"), info.getString("billno"));
				tarProtocolBillno.add(info.getString("billno"));
				// Clearing the reference here means the new bill is stored without a link to its
				// source; the link is set on the source side after the transaction instead.
				info.set("continueprobillno", null);
			}
		}

	}

	@Override
	public void afterExecuteOperationTransaction(AfterOperationArgs e) {
		super.afterExecuteOperationTransaction(e);
		// Bill numbers are resolved with a plain query on pmm_protocol, because only id and billno
		// are needed to build the lookup.
		Map<String, Long> tarBillnoIdMap = new HashMap<>(1024);
		if (tarProtocolBillno.size() > 0) {
			QFilter qFilter = new QFilter("billno", "in", tarProtocolBillno);
			DynamicObjectCollection protocols = QueryServiceHelper.query("pmm_protocol", "id,billno",
					qFilter.toArray());
			for (DynamicObject info : protocols) {
				tarBillnoIdMap.put(info.getString("billno"), info.getLong("id"));
			}
		}

		// The source protocols are loaded with only id and continueprobillno. Each one gets the id
		// found for its continuing bill number, e.g. 500 → P-02 → id 900 sets continueprobillno to
		// 900. A source whose bill number was not found keeps its old value but is still saved.
		if (srcProtocolIDsMap.size() > 0) {
			QFilter qFilter = new QFilter("id", "in", srcProtocolIDsMap.keySet());
			DynamicObject[] protocols = BusinessDataServiceHelper.load("pmm_protocol", "id,continueprobillno",
					qFilter.toArray());
			for (DynamicObject info : protocols) {

				if (srcProtocolIDsMap.containsKey(info.getLong("id"))) {
					String tarBillno = srcProtocolIDsMap.get(info.getLong("id"));
					Object continueprobillno = tarBillnoIdMap.get(tarBillno);
					if (null != continueprobillno) {
						info.set("continueprobillno", continueprobillno);
					}
				}
			}
			if (protocols.length > 0) {
				SaveServiceHelper.save(protocols);
			}
		}

		// The cache is removed for four entity types, each type taken from a freshly created empty
		// object of that entity.
		BusinessDataServiceHelper.removeCache(
				BusinessDataServiceHelper.newDynamicObject("ent_protocolentry_bd").getDynamicObjectType());
		BusinessDataServiceHelper.removeCache(
				BusinessDataServiceHelper.newDynamicObject("ent_priceprotocol_bd").getDynamicObjectType());
		BusinessDataServiceHelper
				.removeCache(BusinessDataServiceHelper.newDynamicObject("pmm_protocol_bd").getDynamicObjectType());
		BusinessDataServiceHelper
				.removeCache(BusinessDataServiceHelper.newDynamicObject("pmm_protocolentry_bd").getDynamicObjectType());

		updatePurPlanDyn(e.getDataEntities());

	}

	/**
	 * Maps each purchase plan id to the id of the protocol whose entryentity1 row references it,
	 * using only bills with differentarea set and skipping rows without a plan. If a plan appears
	 * under two bills, the later bill wins. For example, protocol 900 with rows for plans 11 and
	 * 12 sets both plans' protocol to 900 through protocol_id.
	 */
	private void updatePurPlanDyn(DynamicObject[] dataEntities) {
		Set<Long> purPlanIds = new HashSet<>(1024);
		Map<Long, Long> purPlanIdProtocolIdMap = new HashMap<>(1024);
		for (DynamicObject info : dataEntities) {
			if (info.getBoolean("differentarea")) {
				DynamicObjectCollection entryCol = info.getDynamicObjectCollection("entryentity1");
				for (DynamicObject row : entryCol) {
					if (null != row.getDynamicObject("purplanid")) {
						purPlanIds.add(row.getDynamicObject("purplanid").getLong("id"));
						purPlanIdProtocolIdMap.put(row.getDynamicObject("purplanid").getLong("id"), info.getLong("id"));
					}
				}
			}
		}
		// When no row qualified, nothing is loaded or saved.
		if (purPlanIds.size() > 0) {
			QFilter qFilter = new QFilter("id", "in", purPlanIds);
			String selectors = "id,protocol";
			DynamicObject[] purchasePlans = BusinessDataServiceHelper.load("pmm_purchaseplan", selectors,
					qFilter.toArray());
			for (DynamicObject info : purchasePlans) {
				Long id = info.getLong("id");
				if (null != purPlanIdProtocolIdMap.get(id)) {
					Long protocolId = purPlanIdProtocolIdMap.get(id);
					info.set("protocol_id", protocolId);
				}

			}
			if (purchasePlans.length > 0) {
				SaveServiceHelper.save(purchasePlans);
			}
		}
	}
}
