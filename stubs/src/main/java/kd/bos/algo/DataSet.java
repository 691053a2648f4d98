// Stand-in for the business platform: a read-once set of rows, from a query or from SQL.
package kd.bos.algo;

import java.util.ArrayList;
import java.util.Arrays;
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

    public GroupbyDataSet groupBy(String[] groupFields) {
        return new GroupbyDataSet(rows.subList(next, rows.size()), groupFields);
    }

    @Override
    public void close() {
        next = rows.size();
    }

    /** The grouping of a data set, with the counts of its groups' rows. */
    public static class GroupbyDataSet {

        private final List<DynamicObject> rows;
        private final String[] groupFields;
        private final List<String> counts = new ArrayList<>();

        GroupbyDataSet(List<DynamicObject> rows, String[] groupFields) {
            this.rows = rows;
            this.groupFields = groupFields;
        }

        public GroupbyDataSet count(String alias) {
            counts.add(alias);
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
                    groups.put(key, group);
                }
                for (String alias : counts) {
                    group.set(alias, group.getInt(alias) + 1);
                }
            }
            List<String> fields = new ArrayList<>(Arrays.asList(groupFields));
            fields.addAll(counts);
            return new DataSet(new ArrayList<>(groups.values()), fields.toArray(new String[0]));
        }
    }
}
