// Stand-in for the business platform: an import plug-in that checks and changes each imported row before it is saved.
package kd.bos.entity.plugin;

import java.util.List;
import java.util.Map;

public interface IImportPlugin {

    /** Called by the import for each row (as JSON-like maps); false rejects the row, with the logs given. */
    boolean beforeImportData(Map<String, Object> data, Map<String, Object> option, List<ImportLogger.ImportLog> importlogs);
}
