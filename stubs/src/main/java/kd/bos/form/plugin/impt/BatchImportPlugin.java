// Stand-in for the business platform: the import of bills, whose plug-in checks and changes the rows before
// they are saved through the entity's save operation.
package kd.bos.form.plugin.impt;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.api.ApiResult;
import kd.bos.entity.operate.result.IOperateInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.plugin.ImportLogger;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.stub.Bindings;
import kd.bos.stub.Store;

public class BatchImportPlugin {

    private static final List<String> ORG_FIELDS = Arrays.asList("createorg", "org", "useorg");

    private String entityName;
    private Map<String, Object> option = new HashMap<>();

    /** Called by the import (kd.bos.stub.Imports) before the first event. */
    public void initialize(String entityName, Map<String, Object> option) {
        this.entityName = entityName;
        this.option = option;
    }

    /** Called by the import: the plug-in's checks and changes, then the save of the rows left. */
    public void importData(List<ImportBillData> billdatas, ImportLogger logger) {
        beforeSave(billdatas, logger);
        if (!billdatas.isEmpty()) {
            save(billdatas, logger);
        }
    }

    protected void beforeSave(List<ImportBillData> billdatas, ImportLogger logger) {
    }

    /** Saves the rows with the save operation; the data is one map per bill: success and id. */
    protected ApiResult save(List<ImportBillData> rowdatas, ImportLogger logger) {
        DynamicObject[] rows = new DynamicObject[rowdatas.size()];
        for (int i = 0; i < rows.length; i++) {
            rows[i] = toRow(entityName, entityName, rowdatas.get(i).getData());
            if (DynamicObject.toLong(rows[i].getPkValue()) == 0L) {
                rows[i].set("id", "override".equals(option.get("importtype")) ? storedId(rows[i]) : Store.newId());
            }
        }
        OperateOption saveOption = OperateOption.create();
        saveOption.setVariableValue("batchimport", "true");
        saveOption.setVariableValue("importtype", String.valueOf(option.get("importtype")));
        OperationResult result = SaveServiceHelper.saveOperate(entityName, rows, saveOption);
        List<Map<String, Object>> billResults = new ArrayList<>();
        for (int i = 0; i < rows.length; i++) {
            Object id = rows[i].getPkValue();
            boolean success = result.getSuccessPkIds().contains(id);
            Map<String, Object> billResult = new HashMap<>();
            billResult.put("success", success);
            billResult.put("id", id);
            billResults.add(billResult);
            if (!success) {
                for (IOperateInfo info : result.getAllErrorOrValidateInfo()) {
                    if (info.getPkValue() == null || id.equals(info.getPkValue())) {
                        logger.log(rowdatas.get(i).getStartIndex(), info.getMessage());
                    }
                }
                logger.fail();
            }
        }
        return ApiResult.success(billResults);
    }

    /** An override import updates the stored row of the same number (or bill number); a new id when none. */
    private Object storedId(DynamicObject row) {
        String key = row.values().containsKey("billno") ? "billno" : "number";
        for (DynamicObject stored : Store.rows(entityName)) {
            if (row.getString(key).equals(stored.getString(key))) {
                return stored.getPkValue();
            }
        }
        return Store.newId();
    }

    /** A row of the entity (the bill's entity, or an entry of it) from the data; a map keyed by the user's language is text. */
    private static DynamicObject toRow(String bill, String entity, Map<String, Object> data) {
        DynamicObject row = new DynamicObject(entity);
        String lang = RequestContext.get().getLang().name();
        for (Map.Entry<String, Object> e : data.entrySet()) {
            Object v = e.getValue();
            if ("rowNum".equals(e.getKey())) {
                continue;
            }
            if (v instanceof Map && ((Map<?, ?>) v).containsKey(lang)) {
                row.set(e.getKey(), ((Map<?, ?>) v).get(lang));
            } else if (v instanceof Map) {
                row.set(e.getKey(), reference(bill, e.getKey(), (Map<String, Object>) v));
            } else if (v instanceof List) {
                DynamicObjectCollection entries = row.getDynamicObjectCollection(e.getKey());
                for (Object entry : (List<?>) v) {
                    entries.add(toRow(bill, e.getKey(), (Map<String, Object>) entry));
                }
            } else {
                row.set(e.getKey(), v instanceof Integer ? Long.valueOf((Integer) v) : v);
            }
        }
        return row;
    }

    /**
     * A reference given by id or by number: its entity is named by "_entity", or is bos_org for the
     * organisation fields, else the one the bill's metadata names for the field (a line
     * "field <bill> <field> <entity>"); it is the stored row with that id, or given by number only,
     * the stored row with that number.
     */
    private static DynamicObject reference(String bill, String field, Map<String, Object> ref) {
        List<String[]> lines = Bindings.find("field", bill, field);
        String entity = ref.containsKey("_entity") ? String.valueOf(ref.get("_entity"))
                : ORG_FIELDS.contains(field) ? "bos_org" : lines.isEmpty() ? field : lines.get(0)[3];
        Map<String, Object> values = new HashMap<>(ref);
        values.remove("_entity");
        DynamicObject obj = toRow(bill, entity, values);
        DynamicObject byId = Store.row(entity, obj.getPkValue());
        if (byId != null) {
            return byId;
        }
        if (DynamicObject.toLong(obj.getPkValue()) == 0L && ref.get("number") != null) {
            for (DynamicObject stored : Store.rows(entity)) {
                if (ref.get("number").equals(stored.get("number"))) {
                    return stored;
                }
            }
        }
        return obj;
    }
}
