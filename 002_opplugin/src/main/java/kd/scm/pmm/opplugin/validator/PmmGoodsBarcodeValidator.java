/*
 * Rejects goods whose barcode clashes with another goods record of the same supplier, or with a
 * barcode proposed in a pending goods change bill. Nothing is checked unless MalOrderUtil reports
 * the new order version. Barcodes and supplier ids from all entities are gathered first, so each
 * check needs only one query, against pmm_prodmanage or pmm_prodchange_manage. A match adds an
 * error message to that entity instead of throwing, so one save can report several entities.
 */
package kd.scm.pmm.opplugin.validator;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.scm.common.util.MalOrderUtil;

/**
 * 商品条码校验器
 * 
 */
public class PmmGoodsBarcodeValidator extends AbstractValidator {

	/**
	 * 校验逻辑单元
	 */
	@Override
	public void validate() {
		Set<String> barcodeset = new HashSet<String>(1024);
		Set<Long> supIdSet = new HashSet<Long>(1024);
		
		//是否开启新版订单
		boolean defaultMalVersion = MalOrderUtil.getDefaultMalVersion();
		
		// With the new order version off, no barcode rule applies and every entity passes.
		if(!defaultMalVersion)
			return;
		
		for (ExtendedDataEntity extendedDataEntity : getDataEntities()) {
			DynamicObject dynamicObject = extendedDataEntity.getDataEntity();
			if(!StringUtils.isEmpty(dynamicObject.getString("barcode"))){
				barcodeset.add(dynamicObject.getString("barcode"));
				//获取供应商ID,有可能加载不到该字段值
				if(null == dynamicObject.get("supplier"))
					supIdSet.add(dynamicObject.getLong("supplier_id"));
				else
					supIdSet.add(dynamicObject.getLong("supplier.id"));
			}
		}
		
		// Only entities with a non-empty barcode fill the sets, so an empty set skips both
		// queries.
		if(barcodeset.size() > 0){
			Map<String,List<DynamicObject>> barcodeMap = new HashMap<String,List<DynamicObject>>(1024);
			// Barcode and supplier are filtered separately, so a row may match one entity's
			// barcode and another entity's supplier; the per-entity loop below compares the
			// supplier again.
			QFilter qFilter=new QFilter("barcode", "in", barcodeset );
			qFilter.and(new QFilter("supplier.id", "in", supIdSet));
			DynamicObjectCollection pmmProds = QueryServiceHelper.query("pmm_prodmanage", "id,supplier,number,origin,barcode", qFilter.toArray());
			if(pmmProds.size() > 0){
				for(DynamicObject row : pmmProds){
					String barcode = row.getString("barcode");
					if(StringUtils.isEmpty(barcode))
						continue;
					
					// Rows are grouped by barcode, and a new list is made only for a barcode not
					// seen yet; two stored rows with barcode B end up in one list of two.
					List<DynamicObject> prods = new ArrayList<DynamicObject>(1024);
					if(null != barcodeMap.get(barcode))
						prods = barcodeMap.get(barcode);
					
					prods.add(row);
					barcodeMap.put(barcode, prods);
				}
				
				if(barcodeMap.size() > 0){
					for (ExtendedDataEntity extendedDataEntity : getDataEntities()) {
						DynamicObject dynamicObject = extendedDataEntity.getDataEntity();
						String barcode = dynamicObject.getString("barcode");
						long id = dynamicObject.getLong("id");
						long supId = 0l;
						if(null == dynamicObject.get("supplier"))
							supId = dynamicObject.getLong("supplier_id");
						else
							supId = dynamicObject.getLong("supplier.id");
						
						if(null != barcodeMap.get(barcode)){
							List<DynamicObject> prods = barcodeMap.get(barcode);
							for(DynamicObject row : prods){
								long tarSupId = row.getLong("supplier");
								String origin = row.getString("origin");
								long tarId = row.getLong("id");
								
								// A stored row counts as a clash only if it is a different record
								// of the same supplier. Example: entity id 10, supplier 5, barcode
								// B; stored rows (10,5,B) and (11,7,B) are skipped, while (12,5,B)
								// raises an error.
								if(id == tarId)
									continue;
									
								if(supId != tarSupId)
									continue;
								
								// The origin value chooses the message: "2" forbids the duplicate,
								// any other value asks the user to contact the supplier. The break
								// keeps this check to one message per entity.
								if("2".equals(origin)){
									this.addErrorMessage(extendedDataEntity,
											ResManager.loadKDString("已存在相同条形码的商品（{0}），不允许重复。", "PmmGoodsBarcodeValidator_0", "scm-pmm-opplugin",
													new Object[] { row.getString("number") }));
									break;
								}else{
									this.addErrorMessage(extendedDataEntity,
											ResManager.loadKDString("已存在相同条形码的商品（{0}），请联系供应商查询处理。", "PmmGoodsBarcodeValidator_1", "scm-pmm-opplugin",
													new Object[] { row.getString("number") }));
									break;
								}
							}
						}
					}
				}
			}
			
			//验证商品变更单中新商品的条形码是否重复，且处于审批中/暂存的状态
			Map<String,String> prodchangeMap = new HashMap<String,String>(1024);
			QFilter changeQFilter=new QFilter("entryentity.fieldname", "=", "barcode" );
			changeQFilter.and(new QFilter("supplier.id", "in", supIdSet));
			changeQFilter.and(new QFilter("entryentity.newvalue", "in", barcodeset));
			changeQFilter.and(new QFilter("cfmstatus", "=", "A").or(new QFilter("cfmstatus", "=", "")));
			DynamicObjectCollection pmmProdChanges = QueryServiceHelper.query("pmm_prodchange_manage", 
					"billno,supplier,entryentity.newvalue", 
					changeQFilter.toArray());
			if(pmmProdChanges.size() > 0){
				for(DynamicObject row : pmmProdChanges){
					// The key is the supplier id text followed by the new barcode, with no
					// separator. A later bill with the same key overwrites an earlier one, so only
					// one bill number is reported.
					prodchangeMap.put(row.getString("supplier")+row.getString("entryentity.newvalue"), row.getString("billno"));
				}
			}
			if(prodchangeMap.size() > 0){
				for (ExtendedDataEntity extendedDataEntity : getDataEntities()) {
					DynamicObject dynamicObject = extendedDataEntity.getDataEntity();
					if(!StringUtils.isEmpty(dynamicObject.getString("barcode"))){
						
						String barcode = dynamicObject.getString("barcode");
						
						String supplierId="";
						//获取供应商ID,有可能加载不到该字段值
						if(null == dynamicObject.get("supplier"))
							supplierId = dynamicObject.getString("supplier_id");
						else
							supplierId = dynamicObject.getString("supplier.id");
						
						// The same supplier-plus-barcode key is rebuilt from the entity, so a hit
						// needs both the supplier and the proposed barcode to agree.
						String changeBillno = prodchangeMap.get(supplierId+barcode);
						if(null != changeBillno){
							this.addErrorMessage(extendedDataEntity,
									ResManager.loadKDString("商品条形码{0}与商品变更单{1}维护的条形码重复，请修改。", "PmmGoodsBarcodeValidator_2", "scm-pmm-opplugin",
											new Object[] { barcode,changeBillno }));
						}
					}
				}
			}
			
		}
	}

}
