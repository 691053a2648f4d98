/*
 * Cleans up after protocols are deleted. It finds protocols in billstatus "C" whose
 * continueprobillno holds one of the deleted ids, clears that link and saves them. It then deletes
 * every purchase plan that references a deleted protocol. Unlike the audit plugin's rebuild, this
 * deletion covers differentarea protocols too.
 */
package kd.scm.pmm.opplugin;

import java.util.HashSet;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.AfterOperationArgs;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * Description:供应协议删除插件
 */

public class PmmProtocolDeleteOp extends AbstractOperationServicePlugIn {
	
	@Override
	public void onPreparePropertys(PreparePropertysEventArgs e) {
		e.getFieldKeys().add("effectdate");
		e.getFieldKeys().add("invaliddate");
		e.getFieldKeys().add("continueprobillno");
		e.getFieldKeys().add("entryentity1.purplanid");
		e.getFieldKeys().add("differentarea");
	}
	
	@Override
	public void afterExecuteOperationTransaction(AfterOperationArgs e) {
		super.afterExecuteOperationTransaction(e);
		DynamicObject[] dataEntities = e.getDataEntities();
		Set<Long> proIDSet = new HashSet<>(1024);
		for (DynamicObject dynamicObject : dataEntities) {
			proIDSet.add(dynamicObject.getLong("id"));
		}
		if(proIDSet.size() > 0 ){
			// continueprobillno is compared against the deleted protocols' ids, and only rows in
			// billstatus "C" are touched.
			QFilter qFilter = new QFilter("continueprobillno","in",proIDSet);
			qFilter.and(new QFilter("billstatus","=","C"));
			DynamicObject[] priceprotocols = BusinessDataServiceHelper.load("pmm_protocol", "billno,effectdate,invaliddate,continueprobillno", qFilter.toArray());
			for(DynamicObject dyn:priceprotocols) {
				// Clearing the link keeps the surviving protocols from pointing at a protocol that
				// no longer exists.
				dyn.set("continueprobillno", null);
			}
			if(priceprotocols.length>0) {
				SaveServiceHelper.save(priceprotocols);
			}
		}
		
		//删除采购方案
		deletePurPlan(dataEntities);
		
	}
	
	/**
	 * 删除采购方案
	 * @param dataEntities
	 */
	private void deletePurPlan(DynamicObject[] dataEntities) {
		Set<Long> protocolIds = new HashSet<>(1024);
		for(DynamicObject info:dataEntities) {
			// The ids of all deleted protocols are collected with no differentarea check, so their
			// plans are removed as well.
			protocolIds.add(info.getLong("id"));
		}
		if(protocolIds.size()>0) {
			QFilter qFilter = new QFilter("protocol.id","in",protocolIds);
			DeleteServiceHelper.delete("pmm_purchaseplan", qFilter.toArray());
		}
	}
	
	
}
