/*
 * Import hook for product attribute rows. New imports without createorg get the current request
 * org; when the attribute name arrives as a JSON object, the pmm_prodattributeclass with that
 * number gives the row its name, and if the group's number matches an mdr_goodsclass, the row is
 * refused with an import log when a pmm_prodattribute already pairs that class and attribute. Rows
 * that reach none of these checks pass.
 */
package kd.scm.pmm.opplugin;

import com.alibaba.fastjson.JSONObject;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.plugin.IImportPlugin;
import kd.bos.entity.plugin.ImportLogger;
import kd.bos.entity.plugin.support.util.CollectionUtils;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 商品属性导入交互类
 */
public class PmmProdAttributeImportOp implements IImportPlugin {


    @Override
    public boolean beforeImportData(Map<String, Object> data, Map<String, Object> option, List<ImportLogger.ImportLog> importlogs) {

        // Starts true and turns false only when the duplicate check fails.
        boolean flag = true;
        Object importtype = option.get("importtype");
        // 设置组织
        if ("new".equals(importtype)) {
            Object createorg = data.get("createorg");
            if (Objects.isNull(createorg)) {
                Map<String, Object> createOrg = new HashMap<>(1);
                createOrg.put("id", RequestContext.get().getOrgId());
                data.put("createorg", createOrg);
            }
        }
        Object group = data.get("group");

        Object prodattributename = data.get("prodattributename");
        // Any other form of the value, including null, skips the name lookup and the duplicate
        // check.
        if (prodattributename instanceof JSONObject) {
            JSONObject jsonObject = (JSONObject) prodattributename;
            String attributeNumber = jsonObject.getString("number");
            QFilter filter = new QFilter("number", "=", attributeNumber);
            DynamicObjectCollection prodAttributeClassDyoCol = QueryServiceHelper.query("pmm_prodattributeclass", "id,name", new QFilter[]{filter});
            if (!CollectionUtils.isEmpty(prodAttributeClassDyoCol)) {
                //复制属性名称
                for (DynamicObject obj : prodAttributeClassDyoCol) {
                    data.put("name", obj.getString("name"));
                }
            }
            // Without a matching attribute class or a group there is nothing to check for
            // duplicates, so the row passes.
            if (CollectionUtils.isEmpty(prodAttributeClassDyoCol) || group == null) {
                return flag;
            }
            // 属性id
            Long attributeClassId = (Long) prodAttributeClassDyoCol.get(0).get("id");
            JSONObject groupJson = (JSONObject) group;
            String number = groupJson.getString("number");
            QFilter filter1 = new QFilter("number", "=", number);
            DynamicObjectCollection goodsClassDyoCol = QueryServiceHelper.query("mdr_goodsclass", "id", new QFilter[]{filter1});
            // No goods class with that number means no check, and the row passes.
            if (!CollectionUtils.isEmpty(goodsClassDyoCol)) {
                // 查询到的类型分组id
                Long goodsClassId = (Long) goodsClassDyoCol.get(0).get("id");
                // 校验
                Boolean isUnique = validateData(attributeClassId,goodsClassId);
                if (!isUnique) {
                    // The log entry is keyed "id", and returning false refuses the row.
                    ImportLogger.ImportLog importLog = new ImportLogger.ImportLog("id", ResManager.loadKDString("同一商品分类下属性名称存在重复。", "PmmProdAttributeImportOp_0", "scm-pmm-opplugin", new Object[0]));
                    importlogs.add(importLog);
                    flag = false;
                }
            }
        }
        return flag;
    }

    /**
     * True when no pmm_prodattribute has this goods class as group and this attribute class as
     * name; both filters must match together.
     */
    private boolean validateData(Long attributeClassId, Long goodsClassId) {
        // 校验是否重复
        QFilter filter = new QFilter("group", "=", goodsClassId);
        QFilter filter1 = new QFilter("prodattributename", "=", attributeClassId);
        DynamicObjectCollection prodAttributeDyoCol = QueryServiceHelper.query("pmm_prodattribute", "id", new QFilter[]{filter, filter1});
        if (!CollectionUtils.isEmpty(prodAttributeDyoCol)) {
            return Boolean.FALSE;
        }
        return true;
    }

}
