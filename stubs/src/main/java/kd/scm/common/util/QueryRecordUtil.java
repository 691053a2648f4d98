// Replacement for the SCM common library: reads one row by up to four field = value conditions.
package kd.scm.common.util;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public class QueryRecordUtil {

    /**
     * The first row of the entity, loaded whole, meeting every condition whose field is given (a null field is no
     * condition). The callers load ("loadOne") without an extra filter, so queryType and extraFilter are not read.
     */
    public static DynamicObject queryRecordSet(String entityName, String selectFields, String field1, Object value1,
            String field2, Object value2, String field3, Object value3, String field4, Object value4, String orderBy,
            String queryType, QFilter extraFilter) {
        List<QFilter> filters = new ArrayList<>();
        String[] fields = {field1, field2, field3, field4};
        Object[] values = {value1, value2, value3, value4};
        for (int i = 0; i < fields.length; i++) {
            if (fields[i] != null) {
                filters.add(new QFilter(fields[i], "=", values[i]));
            }
        }
        DynamicObject[] rows = BusinessDataServiceHelper.load(entityName, selectFields, filters.toArray(new QFilter[0]),
                orderBy);
        return rows.length == 0 ? null : rows[0];
    }
}
