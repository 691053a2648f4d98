// Replacement for the SCM common library: loads rows by a map of field -> {compare -> value} conditions.
package kd.scm.common;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public class ORMUtil {

    /** Rows of the entity that meet every condition, e.g. {"enable": {"=": "1"}}. */
    public static DynamicObject[] load(String entityName, String selectFields, Map<String, Map<String, Object>> params) {
        List<QFilter> filters = new ArrayList<>();
        for (Map.Entry<String, Map<String, Object>> field : params.entrySet()) {
            for (Map.Entry<String, Object> condition : field.getValue().entrySet()) {
                filters.add(new QFilter(field.getKey(), condition.getKey(), condition.getValue()));
            }
        }
        return BusinessDataServiceHelper.load(entityName, selectFields, filters.toArray(new QFilter[0]));
    }
}
