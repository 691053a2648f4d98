/*
 * Save operation for goods. Before validation it copies product content and specification into
 * their tag fields when those are empty strings, then blanks the originals. Inside the transaction
 * it sets a missing tax price to zero and, for goods with no mapping type, looks up a material
 * mapping by goods category. After the transaction it pushes the saved goods into the goods pool,
 * audits the pool records created, and calls deleteProdPoolRelation for the same goods.
 */
package kd.scm.pmm.opplugin;

import java.math.BigDecimal;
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

public class PmmGoodsSaveOp extends AbstractOperationServicePlugIn {
    /**
     * Entity queried for category-level material mappings, reading fields id and category.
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

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        e.getFieldKeys().add("content");//产品内容
        e.getFieldKeys().add("specification");//规格型号
        e.getFieldKeys().add("taxprice");//含税单价
        e.getFieldKeys().add(PRODMATMAPPING);//物料映射
        e.getFieldKeys().add(PRODMATMAPPINGSTATUS);
        e.getFieldKeys().add(PRODMATMAPPINGTYPE);
        e.getFieldKeys().add("barcode");//条形码
        e.getFieldKeys().add("supplier");//供应商
        e.getFieldKeys().add(CATEGORY);//商品分类
    }
    
    /**
     * Goods with no mapping type are grouped by category id, and one query fetches mappings for
     * all those categories. Matched goods get the mapping id, status "1" and type "category". The
     * rest get status "0", with their mapping and type left as they were.
     */
    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
    	//物料映射
    	DynamicObject[] dataEntities = e.getDataEntities();
    	List<Long> categoryIds = new ArrayList<>();//商品分类id集合
    	Map<Long,List<DynamicObject>> updateMappingDyn = new HashMap<>();//包含关系
    	
        for (DynamicObject dynamicObject : dataEntities) {
        	if (dynamicObject.get("taxprice")==null) {
        		dynamicObject.set("taxprice", BigDecimal.ZERO);
        	}
        	if(StringUtils.isBlank(dynamicObject.getString(PRODMATMAPPINGTYPE))){
        		Long categoryPkValue = 0L;
        		// The category may be loaded as an object or as a raw id, so its key is read in
        		// either form.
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
        }
        
    	DynamicObjectCollection categoryMappings = getCategoryMapping(categoryIds);
    	for(DynamicObject dynamicObject : categoryMappings){
			// If several mapping rows share a category, only the first one returned is applied.
			// The group is removed from the map after it is handled, so later rows find nothing.
			List<DynamicObject> dynamicObjects = updateMappingDyn.get(dynamicObject.getLong("category"));
			if(null == dynamicObjects){
				continue;
			}
			for(DynamicObject dyn : dynamicObjects){
				dyn.set(PRODMATMAPPING, dynamicObject.getLong("id"));
				dyn.set(PRODMATMAPPINGSTATUS, MATERIALMAPPINGYES);
				dyn.set(PRODMATMAPPINGTYPE, CATEGORY);
			}
			updateMappingDyn.remove(dynamicObject.getLong("category"));//只剩下没有包含的了。
    	}
    	//没有匹配上的商品按类别，置映射状态为否
    	Set<Map.Entry<Long, List<DynamicObject>>> entrySet = updateMappingDyn.entrySet();
    	// Example: goods A and B are in category 100, C is in category 200, and there is one
    	// mapping row, id 9, for category 100. A and B get mapping 9, status "1" and type
    	// "category". C stays in the map and gets status "0".
    	for(Map.Entry<Long,List<DynamicObject>> longArrayListEntry : entrySet){
    		List<DynamicObject> value = longArrayListEntry.getValue();
    		for(DynamicObject dynamicObject : value){
    			dynamicObject.set(PRODMATMAPPINGSTATUS,MATERIALMAPPINGNO);
    		}
    	}
	}
    
    /**
     * 按商品分类查询物料映射
     * @return
     */
    private DynamicObjectCollection getCategoryMapping(List<Long> categoryIds){
    	QFilter[] qFilters = {new QFilter(CATEGORY,"in",categoryIds)};
    	return QueryServiceHelper.query(PMM_PRODMATMAPPING, "id,category", qFilters);
    }
    
    
    @Override
	public void onAddValidators(AddValidatorsEventArgs e) {
    	// Each record is handled here. A tag field that is an empty string is filled
    	// from content or specification, while a null tag stays null. The copy must come before
    	// the clearing, or the tag would receive an empty string.
    	DynamicObject[] objs = e.getDataEntities();
    	for(int i = 0; objs != null && i < objs.length; i++){
    		if(objs[i].get("content_tag") != null && StringUtils.isEmpty((String)objs[i].get("content_tag") )){
    			objs[i].set("content_tag", objs[i].get("content"));
        	}
        	if(objs[i].get("specification_tag") != null && StringUtils.isEmpty((String)objs[i].get("specification_tag"))){
        		objs[i].set("specification_tag", objs[i].get("specification"));
        	}
        	// Both fields are blanked on every record, so afterwards the text lives only in tag
        	// fields that received it. A null tag gets nothing.
        	objs[i].set("content", "");
        	objs[i].set("specification", "");
    	}
    	
		e.addValidator(new PmmGoodsBarcodeValidator());
	}
    
    /**
     * Ids go into a set, so duplicates are passed once. The audit uses the pool records returned
     * by addNoProtocolProdPool, so those two calls must stay in this order.
     */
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
		List<DynamicObject> prodPoolDynList = prodPoolCommandService.addNoProtocolProdPool(productIds);
		
		//立即审核
		prodPoolCommandService.auditProdPool(prodPoolDynList);
		//维护中间表
		prodPoolCommandService.deleteProdPoolRelation(productIds);
	}
}
