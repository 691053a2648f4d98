/*
 * After the effect operation, it selects protocols whose effectdate is before now and whose
 * invaliddate is absent or, after getFormatEndDate formatting and parsing, still after now. It
 * reloads those protocols by id and saves them with protocolstatus "B".
 */
package kd.scm.pmm.opplugin;

import java.util.Date;
import java.util.HashSet;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.AfterOperationArgs;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.scm.common.util.DateUtil;

/**
 * Description:供应协议生效插件
 */

public class PmmProtocolEffectOp extends AbstractOperationServicePlugIn {
	@Override
	public void onPreparePropertys(PreparePropertysEventArgs e) {
		super.onPreparePropertys(e);
		e.getFieldKeys().add("id");
		e.getFieldKeys().add("invaliddate");
		e.getFieldKeys().add("effectdate");			
	}
	
	
	@Override
	public void afterExecuteOperationTransaction(AfterOperationArgs e) {
		super.afterExecuteOperationTransaction(e);
		DynamicObject[] dataEntities = e.getDataEntities();
		
		Set<Long> idSet = new HashSet<>(1024);
		Date now = TimeServiceHelper.now();
		for(DynamicObject info:dataEntities){
			Date invaliddate = info.getDate("invaliddate");
			Date effectdate = info.getDate("effectdate");
			// This is the same date window the audit plugin uses, but without its issrm and
			// prosource checks. For example, effectdate yesterday with no invaliddate selects the
			// row.
			if (effectdate.before(now)&&(null==invaliddate||(null!=invaliddate&&DateUtil.string2date(DateUtil.getFormatEndDate(invaliddate),"yyyy-MM-dd HH:mm:ss").after(now)))) {
				idSet.add(info.getLong("id"));
			}
		}
		// Protocols outside the window are skipped and keep whatever status they already had.
		QFilter qFilter = new QFilter("id","in",idSet);
		String selectors = "protocolstatus,billno";
		DynamicObject[] protocols = BusinessDataServiceHelper.load("pmm_protocol", selectors, qFilter.toArray());
		for (DynamicObject info : protocols) {
			info.set("protocolstatus", "B");
		}
		if (protocols.length > 0) {
			SaveServiceHelper.save(protocols);
		}

	}
}
