/*
 * Extends the purchase protocol submit operation by registering six validators and loading the
 * fields they and the hooks read. Before the transaction, a bill that continues an earlier
 * protocol has that reference noted in the two instance fields and cleared. In the same pass, the
 * sub-entry rows of entryentity1 rows with price type "A" are emptied. After the transaction, the
 * hook finds the new bills' ids by bill number and stores each one on its source protocol's
 * continueprobillno, then drops four cached entity types. Finally it points purchase plans
 * referenced by differentarea bills at their protocol. The hooks depend on the fields being filled
 * before and read after, within one operation run.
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
import kd.scm.pmm.opplugin.validator.PmmProtocolLadPriceValidator;
import kd.scm.pmm.opplugin.validator.PmmProtocolMaterialByDiffValidator;
import kd.scm.pmm.opplugin.validator.PmmProtocolMaterialValidator;
import kd.scm.pmm.opplugin.validator.PmmProtocolOrgEntryValidator;
import kd.scm.pmm.opplugin.validator.PmmProtocolSaveValidator;
import kd.scm.pmm.opplugin.validator.PmmProtocolUniqueValidator;

/**
 * @Description 提交功能类扩展
 */
public class PmmProtocolSubmitOp extends AbstractOperationServicePlugIn {

	/**
	 * Besides the keys also loaded on save, entrypricetype and subentryentity are added because
	 * the before hook reads and clears them.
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
		e.getFieldKeys().add("entryentity1.entrypricetype");
		e.getFieldKeys().add("entryentity1.subentryentity");

		e.getFieldKeys().add("entryentity1.seq");
		e.getFieldKeys().add("continueprobillno");
		e.getFieldKeys().add("differentarea");
		e.getFieldKeys().add("entryentity1.priceeffectdate");
		e.getFieldKeys().add("entryentity1.priceinvaliddate");

	}

	/**
	 * The validators are registered after those from the superclass, and include the org entry,
	 * by-diff material and ladder price checks that save does not use.
	 */
	@Override
	public void onAddValidators(AddValidatorsEventArgs e) {
		super.onAddValidators(e);
		e.addValidator(new PmmProtocolSaveValidator());
		e.addValidator(new PmmProtocolOrgEntryValidator());
		e.addValidator(new PmmProtocolMaterialValidator());
		e.addValidator(new PmmProtocolMaterialByDiffValidator());
		e.addValidator(new PmmProtocolUniqueValidator());
		e.addValidator(new PmmProtocolLadPriceValidator());

	}

	// 保存原始对象ID
	private Map<Long, String> srcProtocolIDsMap = new HashMap<>(1024);
	// 目标原始对象billno
	private Set<String> tarProtocolBillno = new HashSet<>(1024);

	/**
	 * For a bill with billno P-07 continuing source protocol 300, the map gets 300 → P-07 and the
	 * set gets P-07. A later bill naming the same source overwrites that map entry.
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
				// The new bill is saved without the reference; the after hook writes the link onto
				// the source protocol instead.
				info.set("continueprobillno", null);
			}

			DynamicObjectCollection entrys = info.getDynamicObjectCollection("entryentity1");

			// Only rows whose entrypricetype equals "A" lose their subentryentity rows, so they
			// are stored with none. Rows of any other type, or with a null type, keep theirs. The
			// emptied collection is set back on the row after clearing.
			for (DynamicObject row : entrys) {
				if ("A".equals(row.getString("entrypricetype"))) {
					DynamicObjectCollection subentryentity = row.getDynamicObjectCollection("subentryentity");
					subentryentity.clear();
					row.set("subentryentity", subentryentity);
				}
			}
		}

	}

	@Override
	public void afterExecuteOperationTransaction(AfterOperationArgs e) {
		super.afterExecuteOperationTransaction(e);
		// Collected bill numbers are turned into stored ids with a query returning only id and
		// billno, giving lookups such as P-07 → 910.
		Map<String, Long> tarBillnoIdMap = new HashMap<>(1024);
		if (tarProtocolBillno.size() > 0) {
			QFilter qFilter = new QFilter("billno", "in", tarProtocolBillno);
			DynamicObjectCollection protocols = QueryServiceHelper.query("pmm_protocol", "id,billno",
					qFilter.toArray());
			for (DynamicObject info : protocols) {
				tarBillnoIdMap.put(info.getString("billno"), info.getLong("id"));
			}
		}

		// Each loaded source protocol takes the id of its continuing bill, e.g. 300 → P-07 → 910
		// sets continueprobillno to 910. Sources whose bill number was not found are saved
		// unchanged.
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

		// Removes the business data cache for the four entity types, each obtained from an empty
		// object newly created for that entity.
		BusinessDataServiceHelper.removeCache(
				BusinessDataServiceHelper.newDynamicObject("ent_protocolentry_bd").getDynamicObjectType());
		BusinessDataServiceHelper.removeCache(
				BusinessDataServiceHelper.newDynamicObject("ent_priceprotocol_bd").getDynamicObjectType());
		BusinessDataServiceHelper
				.removeCache(BusinessDataServiceHelper.newDynamicObject("pmm_protocol_bd").getDynamicObjectType());
		BusinessDataServiceHelper
				.removeCache(BusinessDataServiceHelper.newDynamicObject("pmm_protocolentry_bd").getDynamicObjectType());

		// Runs after the link updates, on the bills that went through this operation.
		updatePurPlanDyn(e.getDataEntities());

	}

	/**
	 * As in save, entry rows without a purchase plan are skipped.
	 */
	private void updatePurPlanDyn(DynamicObject[] dataEntities) {
		// Only bills with differentarea set contribute. When one plan id appears under two bills,
		// the map keeps the later bill's protocol id.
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
		// The plans are loaded with id and protocol, and a mapped plan has its protocol set
		// through protocol_id. For example, plan 11 mapped to protocol 910 gets protocol 910. With
		// no qualifying row, nothing is loaded or saved.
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
