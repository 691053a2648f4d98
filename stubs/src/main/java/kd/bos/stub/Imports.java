// Stand-in for the business platform: runs an import of rows into an entity with the import plug-ins its
// metadata binds (lines "import <entity> <class>" of platform-bindings.txt).
package kd.bos.stub;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.bos.entity.plugin.IImportPlugin;
import kd.bos.entity.plugin.ImportLogger;
import kd.bos.form.plugin.impt.BatchImportPlugin;
import kd.bos.form.plugin.impt.ImportBillData;

public final class Imports {

    private Imports() {
    }

    /**
     * Imports the rows (maps of one bill each; a nested map is a reference, a list an entry) with the
     * given import type ("new", "override"...): each row through the IImportPlugin plug-ins, the rows
     * left through the BatchImportPlugin's checks and changes, then saved with the save operation.
     * Returns the logger with the messages and the count of failed rows.
     */
    public static ImportLogger run(String entityName, String importType, List<?> rows) {
        ImportLogger logger = new ImportLogger();
        Map<String, Object> option = new HashMap<>();
        option.put("importtype", importType);
        List<Object> plugIns = Bindings.instances(Bindings.find("import", entityName), 2);
        BatchImportPlugin batch = new BatchImportPlugin();
        for (Object plugIn : plugIns) {
            if (plugIn instanceof BatchImportPlugin) {
                batch = (BatchImportPlugin) plugIn;
            }
        }
        List<ImportBillData> billdatas = new ArrayList<>();
        int rowIndex = 0;
        for (Object row : rows) {
            rowIndex++;
            JSONObject data = (JSONObject) JSON.toJSON(row);
            data.put("rowNum", rowIndex);
            List<ImportLogger.ImportLog> logs = new ArrayList<>();
            boolean accepted = true;
            for (Object plugIn : plugIns) {
                if (plugIn instanceof IImportPlugin && !((IImportPlugin) plugIn).beforeImportData(data, option, logs)) {
                    accepted = false;
                }
            }
            if (accepted) {
                billdatas.add(new ImportBillData(data, rowIndex));
            } else {
                logs.forEach(log -> logger.log(data.getInteger("rowNum"), log.getMessage()));
                logger.fail();
            }
        }
        batch.initialize(entityName, option);
        batch.importData(billdatas, logger);
        return logger;
    }
}
