// Stand-in for the business platform: the data model of a form: one data entity with its entries.
package kd.bos.entity.datamodel;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicSimpleProperty;
import kd.bos.entity.datamodel.events.AfterAddRowEventArgs;
import kd.bos.entity.datamodel.events.AfterDeleteRowEventArgs;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.stub.Store;

/**
 * Values set outside beginInit/endInit raise property-changed events; a reference field named in the form's metadata
 * takes the stored row for a key given.
 */
public abstract class AbstractFormDataModel implements IDataModel {

    private DynamicObject dataEntity;
    /** Reference field -> the entity it refers to. */
    private final Map<String, String> references;
    /** Entry field -> its entry, as learned from the rows. */
    private final Map<String, String> fieldEntries = new HashMap<>();
    private final Map<String, Integer> focusedRows = new HashMap<>();
    private int initDepth;
    private boolean dataChanged;

    protected AbstractFormDataModel(String entityName, Map<String, String> references) {
        this.dataEntity = new DynamicObject(entityName);
        this.references = references;
    }

    /** Called for a value changed outside beginInit/endInit. */
    protected void propertyChanged(PropertyChangedArgs e) {
    }

    /**
     * The arguments passed here are empty and name neither the entry nor its new rows, unlike the
     * platform's event, whose arguments give the entry and the rows added.
     */
    protected void afterAddRow(AfterAddRowEventArgs e) {
    }

    protected void afterDeleteRow(AfterDeleteRowEventArgs e) {
    }

    public void setDataEntity(DynamicObject dataEntity) {
        this.dataEntity = dataEntity;
        focusedRows.clear();
    }

    @Override
    public DynamicObject getDataEntity() {
        return dataEntity;
    }

    @Override
    public DynamicObject getDataEntity(boolean includeEntry) {
        return dataEntity;
    }

    @Override
    public Object getValue(String key) {
        String entry = entryOf(key);
        return entry == null ? dataEntity.get(key) : getValue(key, getEntryCurrentRowIndex(entry));
    }

    @Override
    public Object getValue(String key, int rowIndex) {
        DynamicObject row = getEntryRowEntity(entryFor(key), rowIndex);
        return row == null ? null : row.get(key);
    }

    @Override
    public void setValue(String key, Object value) {
        String entry = entryOf(key);
        if (entry == null) {
            change(dataEntity, key, value, 0);
        } else {
            setValue(key, value, getEntryCurrentRowIndex(entry));
        }
    }

    /** A row the entry does not have yet is added first. */
    @Override
    public void setValue(String key, Object value, int rowIndex) {
        String entry = entryFor(key);
        DynamicObjectCollection rows = getEntryEntity(entry);
        while (rows.size() <= rowIndex) {
            addRow(entry);
        }
        change(rows.get(rowIndex), key, value, rowIndex);
    }

    private void change(DynamicObject target, String key, Object value, int rowIndex) {
        String field = fieldOf(key);
        Object newValue = reference(field, value);
        Object oldValue = target.get(field);
        target.set(field, newValue);
        dataChanged = true;
        if (initDepth == 0 && !same(oldValue, newValue)) {
            ChangeData change = new ChangeData(rowIndex, oldValue, newValue);
            propertyChanged(new PropertyChangedArgs(new DynamicSimpleProperty(field, Object.class, null),
                    new ChangeData[] {change}));
        }
    }

    /** "x_id" of a reference field x sets x itself. */
    private String fieldOf(String key) {
        if (key.endsWith("_id") && references.containsKey(key.substring(0, key.length() - 3))) {
            return key.substring(0, key.length() - 3);
        }
        return key;
    }

    /** A key given for a reference field becomes the stored row (or a row holding just that id). */
    private Object reference(String field, Object value) {
        String entity = references.get(field);
        if (entity == null || value == null || value instanceof DynamicObject
                || value instanceof DynamicObjectCollection) {
            return value;
        }
        return Store.reference(entity, DynamicObject.toLong(value));
    }

    private static boolean same(Object a, Object b) {
        if (a == null || b == null) {
            return a == b;
        }
        if (a instanceof BigDecimal && b instanceof BigDecimal) {
            return ((BigDecimal) a).compareTo((BigDecimal) b) == 0;
        }
        if (a instanceof DynamicObject && b instanceof DynamicObject) {
            return ((DynamicObject) a).getDynamicObjectType().getName()
                    .equals(((DynamicObject) b).getDynamicObjectType().getName())
                    && ((DynamicObject) a).getPkValue().equals(((DynamicObject) b).getPkValue());
        }
        return a.equals(b);
    }

    /** The entry of a field the header does not have, or null for a header field. */
    private String entryOf(String key) {
        if (dataEntity.values().containsKey(key)) {
            return null;
        }
        return knownEntry(key);
    }

    /** The entry of a field set on a row: as learned, else the entry whose rows have it, else the main entry. */
    private String entryFor(String key) {
        String entry = knownEntry(key);
        if (entry != null) {
            return entry;
        }
        String first = null;
        for (Map.Entry<String, Object> e : dataEntity.values().entrySet()) {
            if (e.getValue() instanceof DynamicObjectCollection) {
                if ("entryentity".equals(e.getKey())) {
                    return e.getKey();
                }
                first = first == null ? e.getKey() : first;
            }
        }
        return first == null ? "entryentity" : first;
    }

    private String knownEntry(String key) {
        String field = fieldOf(key);
        String entry = fieldEntries.get(field);
        if (entry != null) {
            return entry;
        }
        for (Map.Entry<String, Object> e : dataEntity.values().entrySet()) {
            if (e.getValue() instanceof DynamicObjectCollection) {
                for (DynamicObject row : (DynamicObjectCollection) e.getValue()) {
                    if (row.values().containsKey(field)) {
                        fieldEntries.put(field, e.getKey());
                        return e.getKey();
                    }
                }
            }
        }
        return null;
    }

    @Override
    public DynamicObjectCollection getEntryEntity(String entryKey) {
        return dataEntity.getDynamicObjectCollection(entryKey);
    }

    @Override
    public DynamicObject getEntryRowEntity(String entryKey, int rowIndex) {
        DynamicObjectCollection rows = getEntryEntity(entryKey);
        return rowIndex >= 0 && rowIndex < rows.size() ? rows.get(rowIndex) : null;
    }

    @Override
    public int getEntryRowCount(String entryKey) {
        return getEntryEntity(entryKey).size();
    }

    @Override
    public int getEntryCurrentRowIndex(String entryKey) {
        return focusedRows.getOrDefault(entryKey, 0);
    }

    public void setEntryCurrentRowIndex(String entryKey, int rowIndex) {
        focusedRows.put(entryKey, rowIndex);
    }

    private int addRow(String entryKey) {
        DynamicObjectCollection rows = getEntryEntity(entryKey);
        DynamicObject row = rows.addNew();
        row.set("seq", rows.size());
        dataChanged = true;
        return rows.size() - 1;
    }

    @Override
    public int createNewEntryRow(String entryKey) {
        int index = addRow(entryKey);
        focusedRows.put(entryKey, index);
        afterAddRow(new AfterAddRowEventArgs());
        return index;
    }

    @Override
    public int insertEntryRow(String entryKey, int rowIndex) {
        DynamicObjectCollection rows = getEntryEntity(entryKey);
        int index = Math.max(0, Math.min(rowIndex, rows.size()));
        DynamicObject row = rows.addNew();
        rows.remove(rows.size() - 1);
        rows.add(index, row);
        renumber(rows);
        focusedRows.put(entryKey, index);
        dataChanged = true;
        afterAddRow(new AfterAddRowEventArgs());
        return index;
    }

    private static void renumber(DynamicObjectCollection rows) {
        for (int i = 0; i < rows.size(); i++) {
            rows.get(i).set("seq", i + 1);
        }
    }

    /** Adds one row for each row of the setter, with its values, raising no property-changed events. */
    public int[] batchCreateNewEntryRow(String entryKey, TableValueSetter setter) {
        int[] indexes = new int[setter.getCount()];
        for (int i = 0; i < indexes.length; i++) {
            indexes[i] = addRow(entryKey);
            DynamicObject row = getEntryEntity(entryKey).get(indexes[i]);
            for (Map.Entry<String, Object> e : setter.getRow(i).entrySet()) {
                String field = fieldOf(e.getKey());
                row.set(field, reference(field, e.getValue()));
                fieldEntries.put(field, entryKey);
            }
        }
        afterAddRow(new AfterAddRowEventArgs());
        return indexes;
    }

    @Override
    public void deleteEntryRow(String entryKey, int rowIndex) {
        deleteEntryRows(entryKey, new int[] {rowIndex});
    }

    @Override
    public void deleteEntryRows(String entryKey, int[] rowIndexes) {
        DynamicObjectCollection rows = getEntryEntity(entryKey);
        int[] sorted = Arrays.stream(rowIndexes).distinct().sorted().toArray();
        for (int i = sorted.length - 1; i >= 0; i--) {
            rows.remove(sorted[i]);
        }
        renumber(rows);
        focusedRows.put(entryKey, Math.max(0, Math.min(getEntryCurrentRowIndex(entryKey), rows.size() - 1)));
        dataChanged = true;
        afterDeleteRow(new AfterDeleteRowEventArgs());
    }

    @Override
    public void deleteEntryData(String entryKey) {
        getEntryEntity(entryKey).clear();
        focusedRows.remove(entryKey);
        dataChanged = true;
    }

    @Override
    public void beginInit() {
        initDepth++;
    }

    @Override
    public void endInit() {
        if (initDepth > 0) {
            initDepth--;
        }
    }

    @Override
    public boolean isDataChanged() {
        return dataChanged;
    }

    @Override
    public void setDataChanged(boolean dataChanged) {
        this.dataChanged = dataChanged;
    }
}
