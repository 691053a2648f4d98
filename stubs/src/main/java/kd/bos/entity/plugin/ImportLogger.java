// Stand-in for the business platform: the messages of an import, by row, and the number of rows that failed.
package kd.bos.entity.plugin;

import java.util.ArrayList;
import java.util.List;

public class ImportLogger {

    private final List<String> messages = new ArrayList<>();
    private int failed;

    public ImportLogger log(Integer rowIndex, String message) {
        messages.add(rowIndex + ": " + message);
        return this;
    }

    /** Counts one more failed row. */
    public ImportLogger fail() {
        failed++;
        return this;
    }

    /** Every message logged, as "row: message". */
    public List<String> getMessages() {
        return messages;
    }

    public int getFailed() {
        return failed;
    }

    /** One message of a row, from an import plug-in. */
    public static class ImportLog {

        private final String message;

        public ImportLog(String key, String message) {
            this.message = message;
        }

        public String getMessage() {
            return message;
        }
    }
}
