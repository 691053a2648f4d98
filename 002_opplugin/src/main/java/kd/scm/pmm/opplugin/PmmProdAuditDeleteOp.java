/*
 * After a goods status document's operation transaction, collects goods on its entry rows whose
 * status is "A" and deletes those pmm_prodmanage records through the delete operation. A failed
 * delete is only logged, and nothing is thrown back to the document's operation.
 */
package kd.scm.pmm.opplugin;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.AfterOperationArgs;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.scm.common.util.ExceptionUtil;

/**
 * 商品状态单据审核后删除插件类
 */
public class PmmProdAuditDeleteOp extends AbstractOperationServicePlugIn {
    
    private static Log log = LogFactory.getLog(PmmProdAuditDeleteOp.class);

	@Override
	public void onPreparePropertys(PreparePropertysEventArgs e) {
		super.onPreparePropertys(e);
        // Entry goods and their status must be loaded, since afterExecuteOperationTransaction
        // reads both.
        e.getFieldKeys().add("entryentity.goods");
        e.getFieldKeys().add("entryentity.goods.status");  
	}

	@Override
	public void afterExecuteOperationTransaction(AfterOperationArgs e) {
		super.afterExecuteOperationTransaction(e);
		
		DynamicObject [] dataEntities = e.getDataEntities();
		
		List<Long> goodIds = new ArrayList<Long>(1024);
		
		for(DynamicObject info: dataEntities) {
			DynamicObjectCollection entryCol = info.getDynamicObjectCollection("entryentity");
			
			for(DynamicObject row : entryCol) {
				DynamicObject good = row.getDynamicObject("goods");
				
				if(null == good) {
					continue;
				}
				
				// Goods with any other status, or none, are left alone.
				if (!"A".equals(good.getString("status"))) {
				    continue;
				}
				
				goodIds.add(good.getLong("id"));
			}
		}
		
		if (goodIds.size() > 0) {
		    deleteSaveGoods(goodIds);
		}
	}
	
	private void deleteSaveGoods(List<Long> goodIds) {
        // Repeats the caller's size check, so an empty list never reaches the delete.
        if (goodIds.size() > 0) {
    	    OperateOption saveOption = OperateOption.create();
    	    // The delete runs non-strict, with isStrict passed as a string value like ishasright.
    	    saveOption.setVariableValue("isStrict", "false");
    	    saveOption.setVariableValue("ishasright", "true");  // 跳过权限校验
    	    OperationResult deleteResult = OperationServiceHelper.executeOperate("delete", "pmm_prodmanage", goodIds.toArray(), saveOption);
    	    if (!deleteResult.isSuccess()) {
    	        // Errors and validation messages go to the log only; the method returns normally.
    	        log.error(ExceptionUtil.getErrorInfoDetails(deleteResult.getAllErrorOrValidateInfo()));
    	    }
        }
	}

}
