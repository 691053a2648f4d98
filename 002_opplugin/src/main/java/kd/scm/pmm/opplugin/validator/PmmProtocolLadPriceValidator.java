/*
 * Requires ladder prices on protocol list rows when the system control parameter
 * "latestladderprice" is on. When it is on, every row of entryentity1 whose entrypricetype is "B"
 * must have at least one subentryentity row. Otherwise one error is added per row, naming its seq.
 */
package kd.scm.pmm.opplugin.validator;

import java.text.MessageFormat;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.scm.common.util.ParamUtil;

/**
 * 协议保存或提交操作校验器
 *
 */
public class PmmProtocolLadPriceValidator extends AbstractValidator {
    @Override
    public void validate() {
    	/** 系统参数“按最新阶梯价结算” Start */
    	String param = ParamUtil.getSysCtrlParam("UUPIH+47DAK", "latestladderprice");
    	// Boolean.parseBoolean gives true only for "true" in any letter case, so null or any other
    	// value turns the whole check off.
    	boolean latestLadderPrice = Boolean.parseBoolean(param);
    	/** 系统参数“按最新阶梯价结算” End */
        
        if(latestLadderPrice){
        	ExtendedDataEntity[] dataEntities = this.getDataEntities();
	            for (ExtendedDataEntity extendedDataEntity : dataEntities) {
	            DynamicObject dynamicObject = extendedDataEntity.getDataEntity();
	            
	            DynamicObjectCollection entryCols = dynamicObject.getDynamicObjectCollection("entryentity1");
	            for(DynamicObject entry : entryCols){
		       		 int seq = entry.getInt("seq");
		       		 String pricetype = entry.getString("entrypricetype");
		       		 if("B".equals(pricetype)){
		       			DynamicObjectCollection subEntry = entry.getDynamicObjectCollection("subentryentity");
		       			if(subEntry.size() == 0){
		       				// MessageFormat formats the int seq with grouping, so a seq of 1234
		       				// would show as "1,234".
		       				this.addErrorMessage(extendedDataEntity, MessageFormat.format(ResManager.loadKDString("第{0}行没有设置阶梯价。", "PmmProtocolLadPriceValidator_0", "scm-pmm-opplugin", new Object[0]), seq));
		       			}
		    		 }
	            }
	        }
        }
        
    }
}
