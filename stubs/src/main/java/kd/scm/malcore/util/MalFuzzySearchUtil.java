// Replacement for the mall-core library: drops repeated goods from a fuzzy search result.
package kd.scm.malcore.util;

import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;

public class MalFuzzySearchUtil {

    /** Keeps the first item of each number (an item is a map or a row with "number"); items without one stay. */
    public static void queryDataDuplicatesRemoveByNumber(List<Object> queryData) {
        Set<Object> numbers = new HashSet<>();
        for (Iterator<Object> it = queryData.iterator(); it.hasNext(); ) {
            Object item = it.next();
            Object number = item instanceof Map ? ((Map<?, ?>) item).get("number")
                    : item instanceof DynamicObject ? ((DynamicObject) item).get("number") : null;
            if (number != null && !numbers.add(number)) {
                it.remove();
            }
        }
    }
}
