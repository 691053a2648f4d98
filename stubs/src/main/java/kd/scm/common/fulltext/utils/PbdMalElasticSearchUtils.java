// Stand-in for the goods full-text index: an in-memory index of stored goods rows.
package kd.scm.common.fulltext.utils;

import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.stub.Store;

/**
 * Syncing copies each row, as stored now, into the index under its entity and id; a row that is no longer
 * stored is dropped from the index. {@link #indexed(String)} reads the index.
 */
public class PbdMalElasticSearchUtils {

    private static final Map<String, Map<Long, DynamicObject>> INDEX = new LinkedHashMap<>();

    public static synchronized void MalGoodsBatchSync(String entityName, Collection<Long> ids) {
        Map<Long, DynamicObject> docs = INDEX.computeIfAbsent(entityName, k -> new LinkedHashMap<>());
        for (Long id : ids) {
            DynamicObject row = Store.row(entityName, id);
            if (row == null) {
                docs.remove(id);
            } else {
                docs.put(id, row);
            }
        }
    }

    /** The indexed documents of the entity by id, as they were when last synced. */
    public static synchronized Map<Long, DynamicObject> indexed(String entityName) {
        return Collections.unmodifiableMap(new LinkedHashMap<>(INDEX.getOrDefault(entityName, Collections.emptyMap())));
    }
}
