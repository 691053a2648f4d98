/*
 * Voids older pending rule monitoring logs for the same goods after new logs are saved.
 * endOperationTransaction passes the saved logs to cancelLogInfo, which collects their ids, goods
 * ids and goods master ids. It then loads every pending log (status A) for those goods and sets
 * each one outside the saved batch to status C with a fixed remark. The changed logs are saved in
 * one call.
 */
package kd.scm.pmm.opplugin;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.scm.common.ecapi.enums.EcPlatformEnum;

//监控日志保存,如果发现新的监控日志，则把之前的监控日志作废
public final class PmmGoodsRuleLogSaveOp extends AbstractOperationServicePlugIn {
	@Override
	public void onPreparePropertys(PreparePropertysEventArgs e) {
		super.onPreparePropertys(e);
		e.getFieldKeys().add("goodsid");//商品
		e.getFieldKeys().add("goodsnum");//商品编码
		e.getFieldKeys().add("goodspool");//商品主档信息
		e.getFieldKeys().add("id");
	}

	@Override
	public void endOperationTransaction(EndOperationTransactionArgs e) {
		super.endOperationTransaction(e);
		DynamicObject[] dataEntities = e.getDataEntities();
		cancelLogInfo(dataEntities);
	}
	
	private void cancelLogInfo(DynamicObject[] dataEntities){
		//取出保存的日志信息中的商品id
		Set<Long> goodsIds = new HashSet<>(16);
		Set<Long> logRuleInfoIds = new HashSet<>(16);
		Set<Long> goodsPoolIds = new HashSet<>(16);
		for(DynamicObject info : dataEntities){
			logRuleInfoIds.add(info.getLong("id"));
			goodsIds.add(info.getLong("goodsid"));
			// The goods master may come loaded as an object or only as its raw goodspool_id value,
			// so both forms are tried. A log with neither adds no goods master id, which can leave
			// self-platform logs for the same goods unvoided.
			if(null != info.get("goodspool")){
				goodsPoolIds.add(info.getLong("goodspool.id"));
			}else if(null != info.get("goodspool_id")){
				goodsPoolIds.add(info.getLong("goodspool_id"));
			}
		}
		//查询这些商品的待处理日志，本次保存之外的日志都应该作废
		QFilter qFilter = new QFilter("dealstatus", "=", "A");//待处理
		qFilter.and(new QFilter("goodsid", "in", goodsIds));
		DynamicObject[] goodsRulelogs = BusinessDataServiceHelper.load("pmm_goodsrulelog", "remark,id,goodspool,dealstatus,platform", qFilter.toArray());//规则监控日志信息
		List<DynamicObject> needUpdateDyn = new ArrayList<>(16);
		String msg = ResManager.loadKDString("因商品相关信息调整，未达到阈值/生成新的监控日志，作废监控日志", "PmmGoodsRuleLogSaveOp_0", "scm-pmm-opplugin");
		for(DynamicObject row : goodsRulelogs){
			//如果不包含说明需要作废
			if(!logRuleInfoIds.contains(row.getLong("id"))){
				//同一个商品形成主商品之后可能会有多个商品主档信息，而多个商品主档信息的价格是一样的，
				//通过商品查出来，多个商品主档的日志也能查出来，所以需要过滤商品主档为自采的数据
				String platform = row.getString("platform");//平台渠道
				//如果是自采平台，那么需要判断商品主档是否相等
				if(EcPlatformEnum.ECPLATFORM_SELF.getVal().equals(platform)){
					// Example: saved log 10 is for goods 5 with goods master 7. A pending
					// self-platform log 11 for goods 5 with master 8 is left alone. A pending log
					// 12 for goods 5 on another channel is voided whatever its master.
					if(null != row.get("goodspool") && goodsPoolIds.contains(row.getLong("goodspool.id"))){
						row.set("dealstatus", "C");//将日志置为处理成功
						row.set("remark", msg);
						needUpdateDyn.add(row);
					}
				}else {
					row.set("dealstatus", "C");//将日志置为处理成功
					row.set("remark", msg);
					needUpdateDyn.add(row);
				}
				
			}
		}
		
		if(needUpdateDyn.size() > 0){
			SaveServiceHelper.save(needUpdateDyn.toArray(new DynamicObject[0]));
		}
	}
}
