/*
 * Submit-operation plugin for price requests. It registers PmmPriceReqSubmitValidator and asks for
 * the entry, status and old-price fields to be loaded. Before the transaction, a submit refreshes
 * each entry's old prices from ent_prodmanage. After the transaction, a submit triggers the
 * pmm_priceaudit workflow for each bill. Then, whatever the operation key, the prices are
 * refreshed again and cfmstatus is set to A on the ent_pricerequest rows with those ids.
 */
package kd.scm.pmm.opplugin;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.AfterOperationArgs;
import kd.bos.entity.plugin.args.BeforeOperationArgs;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.servicehelper.workflow.WorkflowServiceHelper;
import kd.scm.pmm.opplugin.validator.PmmPriceReqSubmitValidator;

public class PmmPriceRequestSubmitPlugin extends AbstractOperationServicePlugIn{

	 /**
     * 在事务开启前执行
     */
    @Override
    public void beforeExecuteOperationTransaction(BeforeOperationArgs e) {
    	super.beforeExecuteOperationTransaction(e);
    	//提交动作标识
    	String key = e.getOperationKey();
    	DynamicObject[] objs = e.getDataEntities();
    	// With no entities there is nothing to refresh.
    	if (objs.length == 0) {
    		return;
    	}
    	// Only the submit key, compared case-insensitively, refreshes prices.
    	if ("submit".equalsIgnoreCase(key)) {
			for (DynamicObject obj : objs) {
				//更新调价单价格
				updatePriceChange(obj);
				//校验保存状态
				Long id = obj.getLong("id");
				// An id of 0 marks a bill not yet saved; the status is set on objs[0], whichever
				// object had id 0, and the remaining objects are skipped.
				if (id == 0) {
					objs[0].set("cfmstatus", "A");
					return;
				}
			}
    	}
    }
    //更新调价单状态
    public void setCfmstatus(String entMetaDataConStant,List ids) {
    	QFilter filter = new QFilter("id", "in", ids);
    	QFilter[] filters = new QFilter[] {filter};
        DynamicObject[] sups = BusinessDataServiceHelper.load(entMetaDataConStant,
                "cfmstatus", filters);
        for (DynamicObject sup : sups) {
            sup.set("cfmstatus", "A");
        }
        SaveServiceHelper.save(sups);
    }
    
    
    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
    	// The validator runs before the transaction hooks below.
    	e.addValidator(new PmmPriceReqSubmitValidator());
    }
    
    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        //提交前附属数据准备，需要操作的字段
        e.getFieldKeys().add("entryentity");
        // These keys must be loaded so that updatePriceChange can read and write the old-price
        // fields and the status can be set.
        e.getFieldKeys().add("goods");
        e.getFieldKeys().add("billstatus");
        e.getFieldKeys().add("cfmstatus");
        e.getFieldKeys().add("number");
        e.getFieldKeys().add("taxprice_old");
        e.getFieldKeys().add("price_old");
        e.getFieldKeys().add("shopprice_old");
        e.getFieldKeys().add("taxrate");
    }
    
    /*
     * 更新调价单数据
     */
    private void updatePriceChange(DynamicObject obj) {
    	//查询调价单分录数据
    	DynamicObjectCollection col = obj.getDynamicObjectCollection("entryentity");
    	// One product query per entry; an entry whose product is not found keeps its old prices.
    	for( int i=0 ; i < col.size() ; i++) {
    		//调价单entry数据
    		DynamicObject entry = col.get(i);
    		//ent商品信息
    		DynamicObject prod =entry.getDynamicObject("goods");
    		//ent原含税价格
    		BigDecimal oldtaxprice = entry.getBigDecimal("taxprice_old");
    		//ent原无税价格
    		BigDecimal oldprice = entry.getBigDecimal("price_old");
    		
    		//商品管理表Filter
    		QFilter prodFilter = new QFilter("id","=",prod.getPkValue());
    		//查询商品管理表最新信息
    		DynamicObject prodmanage = BusinessDataServiceHelper.loadSingle("ent_prodmanage", "id,taxprice,price,shopprice,taxrate",
    				new QFilter[] {prodFilter});
    		if (prodmanage == null) {
    			continue;
    		}
    		
    		//当前价格与调价单原价格进行比较
    		if((oldtaxprice.compareTo(prodmanage.getBigDecimal("taxprice")) != 0) || (oldprice.compareTo(prodmanage.getBigDecimal("price")) != 0)) {
    			//更新调价单价格
        		entry.set("taxprice_old", prodmanage.getBigDecimal("taxprice"));
        		entry.set("price_old", prodmanage.getBigDecimal("price"));
        		entry.set("shopprice_old", prodmanage.getBigDecimal("shopprice"));
        		entry.set("taxrate", prodmanage.getBigDecimal("taxrate"));
    		}
    	}
    }

    /**
     * 在事务提交后执行
     */
    @Override
    public void afterExecuteOperationTransaction(AfterOperationArgs e) {
        super.afterExecuteOperationTransaction(e);

        //获取当前动作参数
       String operationKey = e.getOperationKey();

        //流程触发
        if (StringUtils.equals(operationKey, "submit")) {
            for (DynamicObject obj : e.getDataEntities()) {
                // Starts the workflow with the bill id as a string under the pmm_priceaudit entity
                // and the submit key.
                WorkflowServiceHelper.tryTriggerProcess(obj.get("id").toString(), "submit", "pmm_priceaudit", null);
            }
        }
        
        // 更新调价单数据后，变更cfmstatus字段的值
        DynamicObject[] objs = e.getDataEntities();
    	// The capacity is the entity count divided by the load factor, so the list need not grow.
    	List<Long> ids = new ArrayList<>((int) (objs.length/0.75));
    	for (DynamicObject obj : objs) {
    		//更新调价单数据
    		updatePriceChange(obj);
    		//主键id
    		long id = obj.getLong("id");
    		if (id == 0) {
    			// Returning here means setCfmstatus is not called for any bill of the operation.
    			objs[0].set("cfmstatus", "A");
    			return;
    		}
    		//id更新状态为A
    		ids.add(id);
    	}
    	// The status write goes to ent_pricerequest with the ids collected above.
    	setCfmstatus("ent_pricerequest",ids);
    }
    
}
