/*
 * After the invalid operation, it selects protocols that have prosource "2", an effectdate still
 * in the future, or a parsed invaliddate end before now, and saves them with protocolstatus "C".
 * For those rows whose isautosoldout flag is set, it looks up their product pools in the UNSOLD or
 * SOLD mall status and runs the pool "download" operation on them. A failed download is only
 * logged.
 */
package kd.scm.pmm.opplugin;

import java.util.Date;
import java.util.HashSet;
import java.util.Set;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.AfterOperationArgs;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.scm.common.util.DateUtil;
import kd.scm.common.util.ExceptionUtil;
import kd.scm.malcore.enums.MallStatusEnum;

/**
 * Description:供应协议失效插件
 */

public class PmmProtocolInvalidOp extends AbstractOperationServicePlugIn {
	private static final Log log = LogFactory.getLog(PmmProtocolInvalidOp.class.getName());

	@Override
	public void onPreparePropertys(PreparePropertysEventArgs e) {
		super.onPreparePropertys(e);
		e.getFieldKeys().add("id");
		e.getFieldKeys().add("invaliddate");
		e.getFieldKeys().add("effectdate");
		e.getFieldKeys().add("prosource");
	}

	@Override
	public void afterExecuteOperationTransaction(AfterOperationArgs e) {
		super.afterExecuteOperationTransaction(e);
		DynamicObject[] dataEntities = e.getDataEntities();
		Set<Long> idSet = new HashSet<>(1024);
		Date now = TimeServiceHelper.now();
		log.info("now="+now);
		for (DynamicObject info : dataEntities) {
			Date invaliddate = info.getDate("invaliddate");
			Date effectdate = info.getDate("effectdate");
			String prosource=info.getString("prosource");
			// Any one condition is enough: effectdate tomorrow selects the row even with no
			// invaliddate. A protocol whose prosource is not "2" and that is inside its date
			// window is left unchanged.
			if ("2".equals(prosource)||effectdate.after(now) || (null != invaliddate
					&& DateUtil.string2date(DateUtil.getFormatEndDate(invaliddate), "yyyy-MM-dd HH:mm:ss").before(now))
					) {
				idSet.add(info.getLong("id"));
			}
		}
		log.info("ids="+SerializationUtils.toJsonString(idSet));
		QFilter qFilter = new QFilter("id", "in", idSet);
		// isautosoldout is loaded with the status because the flag is read from these reloaded
		// rows, not from the operation's entities.
		String selectors = "protocolstatus,isautosoldout";
		Set<Long> autoIDs = new HashSet<>(1024);
		DynamicObject[] protocols = BusinessDataServiceHelper.load("pmm_protocol", selectors, qFilter.toArray());

		for (DynamicObject info : protocols) {
			info.set("protocolstatus", "C");
			if (info.getBoolean("isautosoldout")) {
				autoIDs.add(info.getLong("id"));
			}

		}

		// Statuses are saved before the pool download, so they stay "C" even if the download later
		// fails.
		if (protocols.length > 0) {
			SaveServiceHelper.save(protocols);
		}
		if(autoIDs.size()>0) {
			//下架协议关联的商品池
			qFilter = new QFilter("protocol", "in", autoIDs);
 			// The UNSOLD and SOLD conditions are joined by or inside their own QFilter, and that
 			// group is then combined by and with the protocol filter.
 			qFilter.and(new QFilter("mallstatus","=",MallStatusEnum.UNSOLD.getVal()).or("mallstatus","=",MallStatusEnum.SOLD.getVal()));
 			Set<Long> downloadPoolsIDs = new HashSet<>(1024);
 			DynamicObjectCollection prodPools = QueryServiceHelper.query("pmm_prodpool", "id", qFilter.toArray());
 			for(DynamicObject prodPool:prodPools) {
 				downloadPoolsIDs.add(prodPool.getLong("id"));
 			}
 			log.info("downloadPoolsIDs="+downloadPoolsIDs);
			if (!downloadPoolsIDs.isEmpty()) {
				OperateOption option = OperateOption.create();
				option.setVariableValue("isStrict", "false");
				option.setVariableValue("ishasright", "true");
				// The download operation receives the pool ids as its primary keys, with the same
				// option variables as the other operations.
				OperationResult downloadResult = OperationServiceHelper.executeOperate("download", "pmm_prodpool",
						downloadPoolsIDs.toArray(), option);

				if (!downloadResult.isSuccess()) {
					String msg = ExceptionUtil.getErrorInfoDetails(downloadResult.getAllErrorOrValidateInfo());
					log.error(msg);
				}
			}
		}
	}

}
