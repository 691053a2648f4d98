/*
 * Rejects a bill whose entry rows list the same goods number more than once, unless the bill's
 * protocol is flagged differentarea. Each bill is checked on its own. A first pass counts rows per
 * goods number, and a second pass collects the numbers seen more than once. These numbers are
 * joined into a single error on that bill.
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

public class PmmMaterialValidator  extends AbstractValidator {
	
	 @Override
     public void validate() {
        for (ExtendedDataEntity extendedDataEntity : getDataEntities()) {
        	Map<String, Integer> materialMap = new HashMap<>(1024);
        	DynamicObject dyn = extendedDataEntity.getDataEntity();
        	DynamicObject protocolid = dyn.getDynamicObject("protocolid");
        	// A bill with no protocol at all is still checked.
        	if (null == protocolid || !protocolid.getBoolean("differentarea")) {
        		DynamicObjectCollection entryCols =  dyn.getDynamicObjectCollection("entryentity");
        		//统计各商品编码出现的次数
        		  for (DynamicObject row : entryCols) {
                      // Rows with no goods are skipped in both passes.
                      if(null != row.getDynamicObject("goods")){
                    	  String materialName =  row.getDynamicObject("goods").getString("number");
                          int count = 0;
                          if (null != materialMap.get(materialName)) {
                              count = materialMap.get(materialName);
                          }
                          materialMap.put(materialName,++count);
                      }
                  }
                  StringBuilder strBuilder = new StringBuilder();
                  //收集重复录入的商品编码
                  Set<String> numberSet = new HashSet<>(1024);
                  for (DynamicObject row : entryCols) {
                      if(null != row.getDynamicObject("goods")){
                    	  String materialName =  row.getDynamicObject("goods").getString("number");
                          // The map always holds this number, since the first pass counted every
                          // row that has goods. Example: rows A, B, A give counts A=2 and B=1, so
                          // only A enters numberSet.
                          int count = materialMap.get(materialName);
                          if (count > 1) {
                        	  numberSet.add(materialName);
                          }
                      }
                  }
                  
                  // The set keeps each repeated number once however many rows repeat it. Because
                  // it is a HashSet, the numbers may come out in any order.
                  for (String name : numberSet) {
                	  strBuilder.append(name).append(',');
                  }

                  if(strBuilder.length()>0){
                      // Drops the trailing comma, so "A,B," becomes "A,B".
                      String msg = strBuilder.substring(0, strBuilder.length() - 1);
                      addErrorMessage(extendedDataEntity, ResManager.loadKDString("这些商品重复录入，请修改：{0}", "PmmMaterialValidator_0", "scm-pmm-opplugin", new Object[] {msg}));
                  }
			}
            
        }
     }
}
