/*
 * Fills in a default creating organization for imported address rows. Before saving, it looks up
 * the organization of the current request and writes that organization's number and name into each
 * row whose createorg value is blank.
 */
package kd.scm.pmm.opplugin;

import com.alibaba.fastjson.JSONObject;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.plugin.ImportLogger;
import kd.bos.form.plugin.impt.BatchImportPlugin;
import kd.bos.form.plugin.impt.ImportBillData;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * @Description 地址管理导入插件
 **/
public class PmmAddressImportOp extends BatchImportPlugin {

    @Override
    protected void beforeSave(List<ImportBillData> billdatas, ImportLogger logger) {
        super.beforeSave(billdatas, logger);

        // 获取当前组织的编码和名称
        long orgId = RequestContext.get().getOrgId();
        // Looks up one bos_org record by the org id from the request context. Its number and name
        // form the reference map written into the import JSON.
        DynamicObject orgDyn = QueryServiceHelper.queryOne("bos_org", "number,name",
                new QFilter[]{new QFilter("id", "=", orgId)});

        Map<String, Object> createOrgMap = new HashMap<>(8);
        createOrgMap.put("number", orgDyn.getString("number"));
        createOrgMap.put("name", orgDyn.getString("name"));

        // 当导入的创建组织为空时,默认为当前组织
        for (ImportBillData data : billdatas) {
            JSONObject jsonObject = data.getData();
            Object createorg = jsonObject.get("createorg");
            if (!StringUtils.isBlank(createorg)) {
                continue;
            }

            // The same map instance goes into every blank row. Rows that already name a createorg
            // keep their own value.
            jsonObject.put("createorg", createOrgMap);
        }
    }
}
