// Stand-in for the business platform: one row of a data set.
package kd.bos.algo;

import java.math.BigDecimal;

import kd.bos.dataentity.entity.DynamicObject;

public class Row {

    private final DynamicObject values;
    private final String[] fields;

    Row(DynamicObject values, String[] fields) {
        this.values = values;
        this.fields = fields;
    }

    public Object get(String field) {
        return values.values().get(field);
    }

    public Object get(int index) {
        return get(fields[index]);
    }

    public String getString(String field) {
        Object v = get(field);
        return v == null ? null : values.getString(field);
    }

    public Long getLong(String field) {
        Object v = get(field);
        return v == null ? null : values.getLong(field);
    }

    public Integer getInteger(String field) {
        Object v = get(field);
        return v == null ? null : values.getInt(field);
    }

    public BigDecimal getBigDecimal(String field) {
        Object v = get(field);
        return v == null ? null : values.getBigDecimal(field);
    }

    @Override
    public String toString() {
        return values.values().toString();
    }
}
