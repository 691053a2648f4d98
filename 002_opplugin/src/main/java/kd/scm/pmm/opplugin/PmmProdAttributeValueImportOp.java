/*
 * Import hook for product attribute values: a row imported with type "new" and no createorg is
 * given a createorg map holding the current request's org id. It always returns true, so no row is
 * refused here.
 */
package kd.scm.pmm.opplugin;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import kd.bos.context.RequestContext;
import kd.bos.entity.plugin.IImportPlugin;
import kd.bos.entity.plugin.ImportLogger;

/**
 * 商品属性值导入交互类
 */
public class PmmProdAttributeValueImportOp implements IImportPlugin {

    @Override
    public boolean beforeImportData(Map<String, Object> data, Map<String, Object> option, List<ImportLogger.ImportLog> importlogs) {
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

        return Boolean.TRUE;
    }
}
