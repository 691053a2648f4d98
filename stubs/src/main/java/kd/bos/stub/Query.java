// Stand-in for the business platform: runs a query (field list, filters, order) on the store's rows.
package kd.bos.stub;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.orm.query.QFilter;

/**
 * Runs queries in memory over copies of the store's rows. load returns each stored row at most
 * once, when every non-null filter passes for at least one combination of its entry rows. query
 * instead builds one flat row for each passing combination, keyed by the column aliases that
 * columns parses. It then sorts those rows by the order list, with nulls first in ascending order,
 * and keeps only the first top rows when top is positive. expand builds the combinations from the
 * entry paths named by the filters and columns, and resolve reads a dotted path through the chosen
 * entry rows and referenced rows.
 */
public final class Query {

    private Query() {
    }

    /** The stored rows of the entity that pass the filters (on any of their entry rows). */
    public static List<DynamicObject> load(String entity, QFilter[] filters) {
        List<DynamicObject> result = new ArrayList<>();
        List<String> paths = filterPaths(filters);
        for (DynamicObject row : Store.rows(entity)) {
            for (Map<String, DynamicObject> chosen : expand(row, paths)) {
                if (passes(row, chosen, filters)) {
                    result.add(row);
                    break;
                }
            }
        }
        return result;
    }

    /** Flat rows keyed by each field's alias, or the field as written; one row per entry row named. */
    public static DynamicObjectCollection query(String entity, String fields, QFilter[] filters, String orderBy, int top) {
        String[][] columns = columns(fields);
        List<String> paths = filterPaths(filters);
        for (String[] column : columns) {
            paths.add(column[0]);
        }
        DynamicObjectType type = new DynamicObjectType(entity);
        List<DynamicObject> rows = new ArrayList<>();
        for (DynamicObject row : Store.rows(entity)) {
            for (Map<String, DynamicObject> chosen : expand(row, paths)) {
                if (passes(row, chosen, filters)) {
                    DynamicObject flat = new DynamicObject(type);
                    for (String[] column : columns) {
                        flat.set(column[1], resolve(row, "", chosen, column[0]));
                    }
                    rows.add(flat);
                }
            }
        }
        sort(rows, orderBy);
        DynamicObjectCollection result = new DynamicObjectCollection(type);
        for (DynamicObject row : rows) {
            if (top > 0 && result.size() >= top) {
                break;
            }
            result.add(row);
        }
        return result;
    }

    /** Pairs of (path, alias) from a list like "a, b.c as x". */
    public static String[][] columns(String fields) {
        List<String[]> columns = new ArrayList<>();
        for (String field : fields.split(",")) {
            String f = field.trim();
            if (f.isEmpty()) {
                continue;
            }
            String[] parts = f.split("(?i)\\s+as\\s+|\\s+");
            columns.add(new String[] {parts[0], parts.length > 1 ? parts[parts.length - 1] : parts[0]});
        }
        return columns.toArray(new String[0][]);
    }

    public static void sort(List<DynamicObject> rows, String orderBy) {
        if (orderBy == null || orderBy.trim().isEmpty()) {
            return;
        }
        Comparator<DynamicObject> order = null;
        for (String part : orderBy.split(",")) {
            String[] words = part.trim().split("\\s+");
            String key = words[0];
            Comparator<DynamicObject> c = (a, b) -> {
                Object x = a.get(key);
                Object y = b.get(key);
                if (x == null || y == null) {
                    return x == null ? (y == null ? 0 : -1) : 1;
                }
                return QFilter.compare(x, y);
            };
            if (words.length > 1 && "desc".equalsIgnoreCase(words[1])) {
                c = c.reversed();
            }
            order = order == null ? c : order.thenComparing(c);
        }
        rows.sort(order);
    }

    private static List<String> filterPaths(QFilter[] filters) {
        List<String> paths = new ArrayList<>();
        if (filters != null) {
            for (QFilter f : filters) {
                if (f != null) {
                    paths.addAll(f.properties());
                }
            }
        }
        return paths;
    }

    private static boolean passes(DynamicObject row, Map<String, DynamicObject> chosen, QFilter[] filters) {
        if (filters != null) {
            for (QFilter f : filters) {
                if (f != null && !f.test(p -> resolve(row, "", chosen, p))) {
                    return false;
                }
            }
        }
        return true;
    }

    /** Each combination of entry rows that the paths name; an empty entry gives one row with nothing chosen. */
    private static List<Map<String, DynamicObject>> expand(DynamicObject row, List<String> paths) {
        Set<String> entries = new LinkedHashSet<>();
        for (String path : paths) {
            collectEntries(row, "", path, entries);
        }
        List<Map<String, DynamicObject>> result = new ArrayList<>();
        result.add(new HashMap<>());
        for (String entry : entries) {
            List<Map<String, DynamicObject>> next = new ArrayList<>();
            for (Map<String, DynamicObject> chosen : result) {
                DynamicObjectCollection rows = entryRows(row, chosen, entry);
                if (rows == null || rows.isEmpty()) {
                    next.add(chosen);
                    continue;
                }
                for (DynamicObject entryRow : rows) {
                    Map<String, DynamicObject> c = new HashMap<>(chosen);
                    c.put(entry, entryRow);
                    next.add(c);
                }
            }
            result = next;
        }
        return result;
    }

    private static DynamicObjectCollection entryRows(DynamicObject row, Map<String, DynamicObject> chosen, String entry) {
        int dot = entry.lastIndexOf('.');
        Object owner = dot < 0 ? row : resolve(row, "", chosen, entry.substring(0, dot));
        if (!(owner instanceof DynamicObject)) {
            return null;
        }
        Object v = ((DynamicObject) owner).values().get(dot < 0 ? entry : entry.substring(dot + 1));
        return v instanceof DynamicObjectCollection ? (DynamicObjectCollection) v : null;
    }

    private static void collectEntries(DynamicObject obj, String prefix, String path, Set<String> entries) {
        if (obj == null || obj.values().containsKey(path)) {
            return;
        }
        int dot = path.indexOf('.');
        String head = dot < 0 ? path : path.substring(0, dot);
        Object v = obj.values().get(head);
        if (v instanceof DynamicObjectCollection) {
            entries.add(prefix + head);
            DynamicObjectCollection rows = (DynamicObjectCollection) v;
            if (dot > 0 && !rows.isEmpty()) {
                collectEntries(rows.get(0), prefix + head + ".", path.substring(dot + 1), entries);
            }
        } else if (v instanceof DynamicObject && dot > 0) {
            // an entry of a referenced row (like entryentity1.purplanid.entryentity.org) also gives one row per entry row
            collectEntries((DynamicObject) v, prefix + head + ".", path.substring(dot + 1), entries);
        }
    }

    /** Reads a dotted path on a row, through the entry rows chosen for it. */
    public static Object resolve(DynamicObject obj, String prefix, Map<String, DynamicObject> chosen, String path) {
        if (obj.values().containsKey(path) && !(obj.values().get(path) instanceof DynamicObjectCollection)) {
            return obj.values().get(path);
        }
        int dot = path.indexOf('.');
        String head = dot < 0 ? path : path.substring(0, dot);
        Object v = obj.values().get(head);
        if (v instanceof DynamicObjectCollection) {
            DynamicObject entryRow = chosen.get(prefix + head);
            if (dot < 0 || entryRow == null) {
                return entryRow;
            }
            return resolve(entryRow, prefix + head + ".", chosen, path.substring(dot + 1));
        }
        if (v instanceof DynamicObject && dot > 0) {
            return resolve((DynamicObject) v, prefix + head + ".", chosen, path.substring(dot + 1));
        }
        return obj.get(path);
    }
}
