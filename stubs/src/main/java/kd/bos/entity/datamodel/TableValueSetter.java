// Stand-in for the business platform: values for several new entry rows, field by field.
package kd.bos.entity.datamodel;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class TableValueSetter {

    private final Map<String, List<Object>> columns = new LinkedHashMap<>();

    public TableValueSetter(String... fields) {
        for (String field : fields) {
            columns.put(field, new ArrayList<>());
        }
    }

    /** The value of the field on the given new row. */
    public void set(String field, Object value, int rowIndex) {
        List<Object> column = columns.computeIfAbsent(field, k -> new ArrayList<>());
        while (column.size() <= rowIndex) {
            column.add(null);
        }
        column.set(rowIndex, value);
    }

    /** The value of the field on the row after the field's last row. */
    public void addField(String field, Object value) {
        columns.computeIfAbsent(field, k -> new ArrayList<>()).add(value);
    }

    public int getCount() {
        int count = 0;
        for (List<Object> column : columns.values()) {
            count = Math.max(count, column.size());
        }
        return count;
    }

    /** The fields set on that row, in the order first set. */
    public Map<String, Object> getRow(int rowIndex) {
        Map<String, Object> row = new LinkedHashMap<>();
        for (Map.Entry<String, List<Object>> e : columns.entrySet()) {
            if (rowIndex < e.getValue().size()) {
                row.put(e.getKey(), e.getValue().get(rowIndex));
            }
        }
        return row;
    }
}
