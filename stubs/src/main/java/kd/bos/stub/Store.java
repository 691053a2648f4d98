// Stand-in for the business platform: the in-memory store of rows per entity name, with generated long ids.
package kd.bos.stub;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicLong;
import java.util.stream.Collectors;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

public final class Store {

    private static Map<String, Map<Long, DynamicObject>> tables = new HashMap<>();
    private static Map<String, Long> sequences = new HashMap<>();
    private static final AtomicLong IDS = new AtomicLong(1_000_000L);

    private Store() {
    }

    /** Empties the store. */
    public static synchronized void clear() {
        tables = new HashMap<>();
        sequences = new HashMap<>();
    }

    public static long newId() {
        return IDS.incrementAndGet();
    }

    /** The next value of a named sequence kept with the rows (as a code rule's serial number), at least from + 1. */
    public static synchronized long next(String sequence, long from) {
        long next = Math.max(sequences.getOrDefault(sequence, 0L), from) + 1;
        sequences.put(sequence, next);
        return next;
    }

    /** Fresh copies of every row of the entity, with their references read anew. */
    public static synchronized List<DynamicObject> rows(String entity) {
        List<DynamicObject> rows = new ArrayList<>();
        for (DynamicObject row : table(entity).values()) {
            rows.add(resolve(copy(row), 0));
        }
        return rows;
    }

    /** A reference to the row of the entity with the id: the stored row, or a row holding just that id; null for 0. */
    public static DynamicObject reference(String entity, long id) {
        if (id == 0L) {
            return null;
        }
        DynamicObject row = row(entity, id);
        if (row == null) {
            row = new DynamicObject(entity);
            row.set("id", id);
        }
        return row;
    }

    public static synchronized DynamicObject row(String entity, Object id) {
        DynamicObject row = table(entity).get(DynamicObject.toLong(id));
        return row == null ? null : resolve(copy(row), 0);
    }

    /** Stores the row under its entity name; a row or entry row without id gets a new one. */
    public static synchronized Object save(DynamicObject obj) {
        assignIds(obj);
        long id = DynamicObject.toLong(obj.getPkValue());
        table(obj.getDynamicObjectType().getName()).put(id, copy(obj));
        return id;
    }

    public static synchronized boolean delete(String entity, Object id) {
        return table(entity).remove(DynamicObject.toLong(id)) != null;
    }

    /** A copy of the whole store, to roll an operation back. */
    public static synchronized Map<String, Map<Long, DynamicObject>> snapshot() {
        Map<String, Map<Long, DynamicObject>> copy = new HashMap<>();
        for (Map.Entry<String, Map<Long, DynamicObject>> e : tables.entrySet()) {
            Map<Long, DynamicObject> rows = new LinkedHashMap<>();
            e.getValue().forEach((k, v) -> rows.put(k, copy(v)));
            copy.put(e.getKey(), rows);
        }
        return copy;
    }

    public static synchronized void restore(Map<String, Map<Long, DynamicObject>> snapshot) {
        tables = snapshot;
    }

    private static Map<Long, DynamicObject> table(String entity) {
        return tables.computeIfAbsent(tableName(entity), k -> new LinkedHashMap<>());
    }

    /** Where the metadata stores an entity in another's table (a line "table <entity> <owner>"), that table. */
    private static String tableName(String entity) {
        List<String[]> lines = Bindings.find("table", entity);
        return lines.isEmpty() ? entity : lines.get(0)[2];
    }

    private static void assignIds(DynamicObject obj) {
        if (DynamicObject.toLong(obj.getPkValue()) == 0L) {
            obj.set("id", newId());
        }
        for (Object v : obj.values().values()) {
            if (v instanceof DynamicObjectCollection) {
                for (DynamicObject row : (DynamicObjectCollection) v) {
                    assignIds(row);
                }
            }
        }
    }

    /** A deep copy: entries and references are copied, other values shared. */
    public static DynamicObject copy(DynamicObject obj) {
        DynamicObject copy = new DynamicObject(obj.getDynamicObjectType());
        for (Map.Entry<String, Object> e : obj.values().entrySet()) {
            copy.set(e.getKey(), copyValue(e.getValue()));
        }
        return copy;
    }

    private static Object copyValue(Object v) {
        if (v instanceof DynamicObject) {
            return copy((DynamicObject) v);
        }
        if (v instanceof DynamicObjectCollection) {
            DynamicObjectCollection rows = (DynamicObjectCollection) v;
            DynamicObjectCollection copy = new DynamicObjectCollection(rows.getDynamicObjectType());
            for (DynamicObject row : rows) {
                copy.add(copy(row));
            }
            return copy;
        }
        return v;
    }

    /** A reference to a stored row is replaced by that row as it is now. */
    private static DynamicObject resolve(DynamicObject obj, int depth) {
        if (depth > 3) {
            return obj;
        }
        for (Map.Entry<String, Object> e : new ArrayList<>(obj.values().entrySet())) {
            Object v = e.getValue();
            if (v instanceof DynamicObject) {
                DynamicObject ref = (DynamicObject) v;
                Map<Long, DynamicObject> t = tables.get(tableName(ref.getDynamicObjectType().getName()));
                DynamicObject target = t == null ? null : t.get(DynamicObject.toLong(ref.getPkValue()));
                obj.set(e.getKey(), resolve(target == null ? ref : copy(target), depth + 1));
            } else if (v instanceof DynamicObjectCollection) {
                for (DynamicObject row : (DynamicObjectCollection) v) {
                    resolve(row, depth);
                }
            }
        }
        return obj;
    }

    /**
     * Loads rows from JSON: {"entity": [{...}, ...]}. A nested object is a reference (its "_entity"
     * names the referenced entity) and an array of objects is an entry.
     */
    public static List<DynamicObject> loadJson(InputStream in) throws IOException {
        JSONObject root = JSON.parseObject(read(in));
        List<DynamicObject> saved = new ArrayList<>();
        for (String entity : root.keySet()) {
            for (Object row : root.getJSONArray(entity)) {
                DynamicObject obj = fromJson(entity, (JSONObject) row);
                save(obj);
                saved.add(obj);
            }
        }
        return saved;
    }

    /** The whole text of a UTF-8 stream. */
    public static String read(InputStream in) {
        return new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8)).lines()
                .collect(Collectors.joining("\n"));
    }

    public static DynamicObject fromJson(String entity, JSONObject json) {
        DynamicObject obj = new DynamicObject(json.containsKey("_entity") ? json.getString("_entity") : entity);
        for (Map.Entry<String, Object> e : json.entrySet()) {
            if (!"_entity".equals(e.getKey())) {
                obj.set(e.getKey(), fromJsonValue(e.getKey(), e.getValue()));
            }
        }
        return obj;
    }

    private static Object fromJsonValue(String key, Object v) {
        if (v instanceof JSONObject) {
            return fromJson(key, (JSONObject) v);
        }
        if (v instanceof JSONArray) {
            DynamicObjectCollection rows = new DynamicObjectCollection(new DynamicObjectType(key));
            for (Object row : (JSONArray) v) {
                rows.add(fromJson(key, (JSONObject) row));
            }
            return rows;
        }
        if (v instanceof Integer || v instanceof Long) {
            return ((Number) v).longValue();
        }
        return v;
    }
}
