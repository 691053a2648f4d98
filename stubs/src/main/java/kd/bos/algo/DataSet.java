// Stand-in for the business platform: a read-once set of rows, from a query or from SQL.
package kd.bos.algo;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;

public class DataSet implements Iterable<Row>, AutoCloseable {

    private final List<DynamicObject> rows;
    private final String[] fields;
    private int next;

    /** Rows keyed by alias; columns are (path, alias) pairs. */
    public DataSet(List<DynamicObject> rows, String[][] columns) {
        this.rows = rows;
        this.fields = new String[columns.length];
        for (int i = 0; i < columns.length; i++) {
            fields[i] = columns[i][1];
        }
    }

    public DataSet(List<DynamicObject> rows, String[] fields) {
        this.rows = rows;
        this.fields = fields;
    }

    public boolean hasNext() {
        return next < rows.size();
    }

    public Row next() {
        return new Row(rows.get(next++), fields);
    }

    @Override
    public Iterator<Row> iterator() {
        return new Iterator<Row>() {
            @Override
            public boolean hasNext() {
                return DataSet.this.hasNext();
            }

            @Override
            public Row next() {
                return DataSet.this.next();
            }
        };
    }

    public boolean isEmpty() {
        return !hasNext();
    }

    public DataSet copy() {
        return new DataSet(new ArrayList<>(rows.subList(next, rows.size())), fields);
    }

    public GroupbyDataSet groupBy(String[] groupFields) {
        return new GroupbyDataSet(rows.subList(next, rows.size()), groupFields);
    }

    @Override
    public void close() {
        next = rows.size();
    }

    /** The grouping of a data set, with its aggregates. */
    public static class GroupbyDataSet {

        private final List<DynamicObject> rows;
        private final String[] groupFields;
        private final List<String[]> aggregates = new ArrayList<>();

        GroupbyDataSet(List<DynamicObject> rows, String[] groupFields) {
            this.rows = rows;
            this.groupFields = groupFields;
        }

        public GroupbyDataSet count(String alias) {
            aggregates.add(new String[] {"count", null, alias});
            return this;
        }

        public GroupbyDataSet sum(String field) {
            aggregates.add(new String[] {"sum", field, field});
            return this;
        }

        public GroupbyDataSet sum(String field, String alias) {
            aggregates.add(new String[] {"sum", field, alias});
            return this;
        }

        public DataSet finish() {
            Map<List<Object>, DynamicObject> groups = new LinkedHashMap<>();
            for (DynamicObject row : rows) {
                List<Object> key = new ArrayList<>();
                for (String f : groupFields) {
                    key.add(row.values().get(f));
                }
                DynamicObject group = groups.get(key);
                if (group == null) {
                    group = new DynamicObject(row.getDynamicObjectType());
                    for (String f : groupFields) {
                        group.set(f, row.values().get(f));
                    }
                    for (String[] a : aggregates) {
                        group.set(a[2], "count".equals(a[0]) ? (Object) 0 : java.math.BigDecimal.ZERO);
                    }
                    groups.put(key, group);
                }
                for (String[] a : aggregates) {
                    if ("count".equals(a[0])) {
                        group.set(a[2], group.getInt(a[2]) + 1);
                    } else {
                        group.set(a[2], group.getBigDecimal(a[2]).add(row.getBigDecimal(a[1])));
                    }
                }
            }
            List<String> fields = new ArrayList<>();
            java.util.Collections.addAll(fields, groupFields);
            for (String[] a : aggregates) {
                fields.add(a[2]);
            }
            return new DataSet(new ArrayList<>(groups.values()), fields.toArray(new String[0]));
        }
    }
}
