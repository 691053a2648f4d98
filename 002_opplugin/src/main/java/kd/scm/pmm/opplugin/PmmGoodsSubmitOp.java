/*
 * Submit operation for goods. It does the same category-based material mapping and goods-pool push
 * as the save operation, with two differences: it copies content and specification into their tag
 * fields inside the transaction rather than before validation, and it does not default the tax
 * price. It loads both the original and the tag fields and registers PmmGoodsBarcodeValidator.
 * After the transaction it adds the goods to the pool, audits the new pool records and calls
 * deleteProdPoolRelation.
 */
package kd.scm.pmm.opplugin;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.scm.pmm.business.service.ProdPoolCommandService;
import kd.scm.pmm.business.service.impl.ProdPoolCommandServiceImpl;
import kd.scm.pmm.opplugin.validator.PmmGoodsBarcodeValidator;

/**
 * 商品提交：按分类做物料映射，并推送商品池
 * 
 *
 */
public class PmmGoodsSubmitOp extends AbstractOperationServicePlugIn {
	
	/**
	 * Mapping entity queried by category. A goods that matches gets status "1" and mapping type
	 * "category"; one that does not gets status "0".
	 */
	private static final String PMM_PRODMATMAPPING = "pmm_prodmatmapping";
    
    private static final String CATEGORY = "category";
    //物料映射
    private static final String PRODMATMAPPING = "prodmatmapping";
    //物料映射状态
    private static final String PRODMATMAPPINGSTATUS = "prodmatmappingstatus";
    //物料映射类型
    private static final String PRODMATMAPPINGTYPE = "prodmatmappingtype";
    //物料映射是成功的
    private static final String MATERIALMAPPINGYES = "1";
    //物料映射失败
    private static final String MATERIALMAPPINGNO = "0";
	
	/**
	 * The tag fields are loaded explicitly because beginOperationTransaction reads and writes
	 * them.
	 */
	@Override
	public void onPreparePropertys(PreparePropertysEventArgs e) {
		e.getFieldKeys().add("content");//产品内容CN
    	e.getFieldKeys().add("content_tag");//产品内容EN
		e.getFieldKeys().add("specification");//规格型号CN
    	e.getFieldKeys().add("specification_tag");//规格型号EN
		e.getFieldKeys().add(CATEGORY);//商品分类
		e.getFieldKeys().add(PRODMATMAPPING);
    	e.getFieldKeys().add(PRODMATMAPPINGTYPE);
    	e.getFieldKeys().add(PRODMATMAPPINGSTATUS);
    	e.getFieldKeys().add("barcode");//条形码
    	e.getFieldKeys().add("supplier");//供应商
	}
	
	@Override
	public void onAddValidators(AddValidatorsEventArgs e) {
		super.onAddValidators(e);
		e.addValidator(new PmmGoodsBarcodeValidator());
	}
	
	@Override
	public void beginOperationTransaction(BeginOperationTransactionArgs e) {
		//物料映射，只处理未设置映射类型的商品
		DynamicObject[] dataEntities = e.getDataEntities();
		List<Long> categoryIds = new ArrayList<>();//商品分类id集合
    	Map<Long,List<DynamicObject>> updateMappingDyn = new HashMap<>();//包含关系
    	
		for(DynamicObject dynamicObject : dataEntities){
			// Goods that already have a mapping type keep their mapping. Only the rest are grouped
			// by category id, which comes from the loaded category object or its raw id.
			if(StringUtils.isBlank(dynamicObject.getString(PRODMATMAPPINGTYPE))){
	    		Long categoryPkValue = 0L;
	    		if(dynamicObject.get(CATEGORY) instanceof DynamicObject){
	    			DynamicObject category = dynamicObject.getDynamicObject(CATEGORY);
	    			categoryPkValue = (Long)category.getPkValue();
	    		}else{
	    			categoryPkValue = dynamicObject.getLong(CATEGORY);
	    		}
	    		//商品分类id集合
		    	categoryIds.add(categoryPkValue);
	    		if(updateMappingDyn.containsKey(categoryPkValue)){//如果包含这个分类
		    		List<DynamicObject> dynamicObjects = updateMappingDyn.get(categoryPkValue);
		    		dynamicObjects.add(dynamicObject);
		    	}else{
		    		ArrayList<DynamicObject> dynamicObjects = new ArrayList<DynamicObject>();
		    		dynamicObjects.add(dynamicObject);
		    		updateMappingDyn.put(categoryPkValue, dynamicObjects);
		    	}
	    	}
			//产品内容/规格型号保存tag字段
        	if(dynamicObject.get("content_tag") != null && StringUtils.isEmpty((String)dynamicObject.get("content_tag")) ){
    			// An empty-string tag is filled from the original before the original is blanked;
    			// a null tag stays null. This copy and the blanking run for every goods, mapped or
    			// not.
    			dynamicObject.set("content_tag", dynamicObject.get("content"));
        	}
        	if(dynamicObject.get("specification_tag") != null && StringUtils.isEmpty((String)dynamicObject.get("specification_tag")) ){
        		dynamicObject.set("specification_tag", dynamicObject.get("specification"));
        	}
        	//过滤产品内容和规格型号
        	dynamicObject.set("content", "");
        	dynamicObject.set("specification", "");
		}
		
		DynamicObjectCollection categoryMappings = getCategoryMapping(categoryIds);
    	for(DynamicObject dynamicObject : categoryMappings){
			// Only the first mapping row returned for a category is applied. The group is removed
			// afterwards, so later rows for the same category are skipped, and any groups left
			// over had no mapping.
			List<DynamicObject> dynamicObjects = updateMappingDyn.get(dynamicObject.getLong("category"));
			if(null == dynamicObjects){
				continue;
			}
			for(DynamicObject dyn : dynamicObjects){
				dyn.set(PRODMATMAPPING, dynamicObject.getLong("id"));
				dyn.set(PRODMATMAPPINGSTATUS, MATERIALMAPPINGYES);
				dyn.set(PRODMATMAPPINGTYPE, CATEGORY);
			}
			//只剩下没有包含的了。
			updateMappingDyn.remove(dynamicObject.getLong("category"));
    	}
    	//没有匹配上的商品按类别，置映射状态为否
    	Set<Map.Entry<Long, List<DynamicObject>>> entrySet = updateMappingDyn.entrySet();
    	// Example: goods in category 200 with no mapping row get status "0", while their mapping
    	// and mapping type fields are left unchanged.
    	for(Map.Entry<Long,List<DynamicObject>> longArrayListEntry : entrySet){
    		List<DynamicObject> value = longArrayListEntry.getValue();
    		for(DynamicObject dynamicObject : value){
    			dynamicObject.set(PRODMATMAPPINGSTATUS,MATERIALMAPPINGNO);
    		}
    	}
	}
	
	/**
	 * One query with an in filter on the collected category ids returns each mapping's id and
	 * category.
	 */
	private DynamicObjectCollection getCategoryMapping(List<Long> categoryIds){
    	QFilter[] qFilters = {new QFilter(CATEGORY,"in",categoryIds)};
    	return QueryServiceHelper.query(PMM_PRODMATMAPPING, "id,category", qFilters);
    }
	
	@Override
	public void endOperationTransaction(EndOperationTransactionArgs e) {
		DynamicObject[] dataEntities = e.getDataEntities();
		//获取所有的id集合
		Set<Long> productIds = new HashSet<>(dataEntities.length);
		for(DynamicObject dataEntity : dataEntities){
			productIds.add(dataEntity.getLong("id"));
		}
		//推送商品池
		ProdPoolCommandService prodPoolCommandService = new ProdPoolCommandServiceImpl();
		// Duplicate ids collapse in the set. The pool records returned here are the ones audited
		// next, so the add must come before the audit.
		List<DynamicObject> prodPoolDynList = prodPoolCommandService.addNoProtocolProdPool(productIds);
		
		//立即审核
		prodPoolCommandService.auditProdPool(prodPoolDynList);
		//维护中间表
		prodPoolCommandService.deleteProdPoolRelation(productIds);
		
	}

}
