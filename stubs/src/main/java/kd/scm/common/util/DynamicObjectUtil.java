// Replacement for the SCM common library: the field list of an entity, read from its stored rows.
package kd.scm.common.util;

import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.stub.Store;

public class DynamicObjectUtil {

    /** The header fields of the entity's stored rows, comma separated (the callers ask for no entry fields). */
    public static String getSelectfields(String entityName, boolean withEntries) {
        Set<String> fields = new LinkedHashSet<>();
        fields.add("id");
        for (DynamicObject row : Store.rows(entityName)) {
            for (Map.Entry<String, Object> e : row.values().entrySet()) {
                if (!(e.getValue() instanceof DynamicObjectCollection)) {
                    fields.add(e.getKey());
                }
            }
        }
        return String.join(",", fields);
    }
}
