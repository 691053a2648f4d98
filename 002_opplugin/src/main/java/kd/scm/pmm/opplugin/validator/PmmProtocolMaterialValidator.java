/*
 * Finds goods entered more than once in a protocol's entryentity1 list, for records with
 * differentarea off. Rows are counted under a "materialId_materialName" key, with id 0 when a row
 * has no material. A material row gets one extra count when a row without material shares its
 * name. Names whose keys end above one are joined with commas into a single error per record.
 */
package kd.scm.pmm.opplugin.validator;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;

/**
 * 协议清单商品重复录入校验器
 * 
 */
public class PmmProtocolMaterialValidator extends AbstractValidator {
	
	@Override
    public void validate(){
		StringBuilder strBuilder = new StringBuilder();
        for (ExtendedDataEntity extendedDataEntity : this.getDataEntities()) {
        	// The maps are rebuilt for every record, so duplicates are only found within one
        	// record; strBuilder is shared but reset before each use.
        	Map<String, Integer> materialMap = new HashMap<String, Integer>(1024);
        	Long materialID;
        	String materialName;
        	String key;
        	int count;
        	Set<String> noMaterialSet = new HashSet<String>(1024);
        	
            DynamicObject dynamicObject = extendedDataEntity.getDataEntity();
            DynamicObjectCollection entryCols = dynamicObject.getDynamicObjectCollection("entryentity1");//协议清单分录
            if(dynamicObject.getBoolean("differentarea")){
            	continue;
            }
            for(DynamicObject row : entryCols){
            	strBuilder.setLength(0);
            	materialID = 0l;
            	materialName = row.getString("materialname");
            	if(null != row.getDynamicObject("material")){
            		materialID = row.getDynamicObject("material").getLong("id");
            	}
        		// Example: material 88 named "Pen" gives "88_Pen", and a row with no material
        		// named "Pen" gives "0_Pen".
        		strBuilder.append(materialID).append('_').append(materialName);
        		key = strBuilder.toString();
        		if(materialID == 0){
        			noMaterialSet.add(materialName);
        		}
        		count = 0;
        		if(null != materialMap.get(key)){
        			count = materialMap.get(key);
        		}
        		count++;
        		materialMap.put(key, count);
            }
            
            //一些物料的物料编码分录刚好存在（物料名称相同）则相加统计
            for(Map.Entry<String, Integer> entry : materialMap.entrySet()){
        		key = entry.getKey();
        		// Split at the first underscore only, so the name keeps its own underscores and an
        		// empty name still gives a second element.
        		String[] strKey = key.split("_", 2);
        		
        		if(Long.parseLong(strKey[0]) != 0l){
            		if(noMaterialSet.contains(strKey[1])){
            			// Continuing the example: "88_Pen" goes from 1 to 2 and is reported, while
            			// "0_Pen" stays at 1. Only one count is added, however many material-less
            			// rows share the name.
            			materialMap.put(key, entry.getValue() + 1);
            		}
            	}
            }
            
            // A set, so a key found on several rows is listed once; names come out in hash order,
            // not row order.
            Set<String>  duplicateKeys = new HashSet<String>(1024);
            //重复录入的存在几行
            for(DynamicObject row : entryCols){
            	strBuilder.setLength(0);
            	materialID = 0l;
            	if(null != row.getDynamicObject("material")){
            		materialID = row.getDynamicObject("material").getLong("id");
            	}
            	materialName = row.getString("materialname");
            	strBuilder.append(materialID).append('_').append(materialName);
                key = strBuilder.toString();
                // Every key rebuilt here was stored by the first loop, so the lookup always finds
                // a count.
                count = materialMap.get(key);
                if(count > 1){
                	duplicateKeys.add(key);
                }
            }
            
            strBuilder.setLength(0);
            for(String name : duplicateKeys){
            	// The part after the first underscore is the material name shown to the user.
            	String[] names = name.split("_", 2);
            	strBuilder.append(names[1]).append(',');
            }
            
            if(strBuilder.length() > 0){
            	// Drops the trailing comma left by the loop above.
            	String msg = strBuilder.substring(0, strBuilder.length() - 1);
            	this.addErrorMessage(extendedDataEntity, ResManager.loadKDString("这些商品重复录入，请修改：{0}", "PmmProtocolMaterialValidator_0", "scm-pmm-opplugin", new Object[]{msg}));
            }
        }
	}

}
