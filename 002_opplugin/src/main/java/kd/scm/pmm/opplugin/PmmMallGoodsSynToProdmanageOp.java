/*
 * After the transaction, collects the ids of the processed records. If there are any, it calls
 * MallGoodsService.syncEcGoodsToGoodsManage in the scm/mal application with the id set as its
 * single argument.
 */
package kd.scm.pmm.opplugin;

import java.util.HashSet;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.args.AfterOperationArgs;
import kd.bos.servicehelper.DispatchServiceHelper;

/**
 * 商城商品同步到商品操作服务插件
 *
 */
public class PmmMallGoodsSynToProdmanageOp extends AbstractOperationServicePlugIn{

	@Override
	public void afterExecuteOperationTransaction(AfterOperationArgs e) {
		DynamicObject[] dataEntities = e.getDataEntities();
		// The set removes duplicate ids before they are sent.
		Set<Long> goodsIdSet = new HashSet<>(dataEntities.length);
		for(DynamicObject dataEntity : dataEntities){
			goodsIdSet.add(dataEntity.getLong("id"));
		}
		// When there are no records, the remote service is not called.
		if (!goodsIdSet.isEmpty()) {
			DispatchServiceHelper.invokeBizService("scm", "mal", "MallGoodsService", "syncEcGoodsToGoodsManage",
					new Object[] { goodsIdSet });
		}
	}
}
