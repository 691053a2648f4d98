/*
 * Guards the audit and enable operations on mall business configuration. It cancels when more than
 * one record is selected, or when any configuration is already enabled with status C.
 */
package kd.scm.pmm.opplugin;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeforeOperationArgs;
import kd.scm.common.ORMUtil;

/**
 * @Description 商城业务配置服务表单审核操作事件
 **/
public class PmmBizconfigAuditOp extends AbstractOperationServicePlugIn {

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e)
    {
        e.getFieldKeys().add("enable");        
    }    
    
    @Override
    public void beforeExecuteOperationTransaction(BeforeOperationArgs e) {
        super.beforeExecuteOperationTransaction(e);
        
        //只能选择一个商城进行商城业务的配置操作
        if(e.getOperationKey().equals("audit") || e.getOperationKey().equals("enable")) {
            // This check returns early, so only one cancel message is set.
            if(e.getDataEntities().length > 1) {
                e.setCancelMessage(ResManager.loadKDString("只能选择一条商城业务配置操作", "PmmBizconfigAuditOp_0", "scm-pmm-opplugin", new Object[0]));
                e.setCancel(true);
                return;
            }
            //商城仅能启用一条业务配置
            Map<String, Map<String, Object>> params = new HashMap<>(2);
            Map<String, Object> enableMap = new HashMap<>(1);
            enableMap.put("=", "1");
            Map<String, Object> statusMap = new HashMap<>(1);
            statusMap.put("=", "C");
            params.put("enable", enableMap);
            params.put("status", statusMap);
            // Loads every pmm_bizconfig with enable = 1 and status = C. A single match cancels, so
            // no further configuration can be audited or enabled while one matches.
            DynamicObject[] dyns = ORMUtil.load("pmm_bizconfig", "enable", params);
            if(dyns.length >= 1) {
                e.setCancelMessage(ResManager.loadKDString("只能启用一条商城业务配置", "PmmBizconfigAuditOp_1", "scm-pmm-opplugin", new Object[0]));
                e.setCancel(true);
            }            
        }
    }
    
}
