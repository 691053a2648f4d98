/*
 * Checks a scenario tag scheme on save by matching tag rows against goods rows. It first maps each
 * filled tag row's id to its name. Then, for each goods row that has both a goods item and a
 * scenario tag, it ticks off that tag from the map. The save fails when no goods row matched any
 * listed tag. Otherwise, tags left with no goods trigger a warning that names them.
 */
package kd.scm.pmm.opplugin.validator;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;

/**
 * 商品场景标签化方案保存校验
 *
 */
public class ScenarionSchemeSaveValidator extends AbstractValidator {
    public void validate(){
        ExtendedDataEntity[] dataEntities = getDataEntities();
        for(ExtendedDataEntity extendedDataEntity : dataEntities){
            DynamicObject info=extendedDataEntity.getDataEntity();

            //场景标签分录
            DynamicObjectCollection tagentrys = info.getDynamicObjectCollection("tag_entryentity");
            //商品分录
            DynamicObjectCollection goodsentrys = info.getDynamicObjectCollection("entryentity");

            // Keyed by tag id, so a tag listed twice keeps only one entry, holding the name from
            // its last row.
            Map<Long,String> tagMap=new HashMap<Long, String>();
            for(DynamicObject tagentry : tagentrys){
                DynamicObject tag=tagentry.getDynamicObject("tag");
                if(tag!=null) {
                    Long tagid=tag.getLong("id");
                    tagMap.put(tagid, tag.getString("name"));
                }
            }
            List goodsList = new ArrayList();
            for(DynamicObject goodsentry : goodsentrys){
                // A tag is removed once matched, so only the first goods row for each tag is
                // counted. Goods rows whose tag is not in the tag entry are ignored.
                if (goodsentry.getDynamicObject("goods") != null && goodsentry.getDynamicObject("scenariotag") != null && tagMap.containsKey(goodsentry.getLong("scenariotag.id"))) {
                    goodsList.add(goodsentry.getLong("scenariotag.id"));
                    tagMap.remove(goodsentry.getLong("scenariotag.id"));
                }
            }
            // Example: tag rows A and B with goods rows for A and A give one match. B is left
            // over, so a warning names B.
            if(goodsList.size()==0){
                String msg = ResManager.loadKDString("请先录入商品编码。", "ScenarionSchemeSaveValidator_1", "scm-pmm-opplugin", new Object[0]);
                addErrorMessage(extendedDataEntity, msg);
            }
            else if(tagMap.size()>0){
                StringBuilder tagname = new StringBuilder(64);
                Set<Map.Entry<Long, String>> tagSet=tagMap.entrySet();
                for(Map.Entry tag : tagSet){
                    // Tag names are joined with two spaces, and a trailing separator is left in
                    // place.
                    tagname.append(tag.getValue()).append("  ");
                }
                String msg = ResManager.loadKDString("标签{0}没有维护商品，将忽略该标签，", "ScenarionSchemeSaveValidator_0", "scm-pmm-opplugin", new Object[]{tagname.toString()});
                addWarningMessage(extendedDataEntity, msg);
            }
        }
    }

}
