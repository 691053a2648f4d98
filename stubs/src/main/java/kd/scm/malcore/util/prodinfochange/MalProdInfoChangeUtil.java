// Replacement for the mall-core library: goods change bills: pushing one from edited goods, and what a change touches.
package kd.scm.malcore.util.prodinfochange;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.stub.Store;

/**
 * A change bill: prod, billno, billstatus "A", srcdata (the type asked for), supplier, the picture fields old and
 * new (oldthumbnail/thumbnail, oldpicture1/picture1 ...), and one entryentity row per change: a header field
 * (chgfield = fieldname, oldvalue, newvalue, infotype "1" or, for basic data, "2" with basedataid) or an attribute
 * row (entryname "prodattributeentry", srcbillentryid, entryseq, oldvalue/newvalue as JSON).
 */
public class MalProdInfoChangeUtil {

    private static final String INFOTYPE_PLAIN = "1";
    public static final String INFOTYPE_BASEDATA = "2";
    public static final String ATTRIBUTE_ENTRY = "prodattributeentry";
    public static final List<String> PICTURE_FIELDS = Arrays.asList("thumbnail", "picture1", "picture2", "picture3", "picture4");

    /** Goods fields a change never carries: keys, states and stamps. */
    private static final Set<String> UNCHANGED = new HashSet<>(Arrays.asList("id", "number", "status", "billstatus",
            "enable", "mallstatus", "creator", "createtime", "modifier", "modifytime", "auditor", "auditdate"));
    /** Fields that mall orders copy from the goods. */
    private static final Set<String> ORDER_FIELDS = new HashSet<>(Arrays.asList("name", "unit", "model", "barcode", "taxrate"));
    /** Fields besides the attributes that decide which SPU goods belong to. */
    private static final Set<String> SPU_FIELDS = new HashSet<>(Arrays.asList("category"));

    /**
     * Compares the edited goods with the stored ones and saves a change bill of the differences.
     * Returns {"succed": true, "message": ""}, or succed false with the message when nothing changed.
     */
    public static Map<String, Object> pushProdChgBill(DynamicObject prod, String billEntity, String type) {
        Map<String, Object> result = new HashMap<>();
        DynamicObject stored = BusinessDataServiceHelper.loadSingle(prod.getPkValue(), prod.getDynamicObjectType().getName());
        if (stored == null) {
            result.put("succed", false);
            result.put("message", String.format("商品%s不存在，无法变更。", prod.getString("number")));
            return result;
        }
        DynamicObject bill = BusinessDataServiceHelper.newDynamicObject(billEntity);
        DynamicObjectCollection changes = bill.getDynamicObjectCollection("entryentity");
        boolean changed = false;
        for (Map.Entry<String, Object> e : prod.values().entrySet()) {
            String field = e.getKey();
            Object newValue = e.getValue();
            Object oldValue = stored.get(field);
            if (PICTURE_FIELDS.contains(field)) {
                bill.set("old" + field, stored.getString(field));
                bill.set(field, prod.getString(field));
                changed |= !QFilter.same(oldValue, newValue);
            } else if (ATTRIBUTE_ENTRY.equals(field)) {
                changed |= addAttributeChanges(stored.getDynamicObjectCollection(field), (DynamicObjectCollection) newValue, changes);
            } else if (!UNCHANGED.contains(field) && !(newValue instanceof DynamicObjectCollection) && !QFilter.same(oldValue, newValue)) {
                DynamicObject change = changes.addNew();
                change.set("chgfield", field);
                change.set("fieldname", field);
                change.set("entryname", "");
                change.set("oldvalue", stored.getString(field));
                change.set("newvalue", prod.getString(field));
                boolean basedata = oldValue instanceof DynamicObject || newValue instanceof DynamicObject;
                change.set("infotype", basedata ? INFOTYPE_BASEDATA : INFOTYPE_PLAIN);
                change.set("basedataid", basedata ? prod.getLong(field) : 0L);
                changed = true;
            }
        }
        if (!changed) {
            result.put("succed", false);
            result.put("message", String.format("商品%s的信息没有变更。", prod.getString("number")));
            return result;
        }
        bill.set("billno", prod.getString("number") + "-" + TimeServiceHelper.now().getTime());
        bill.set("billstatus", "A");
        bill.set("srcdata", type);
        bill.set("prod", stored);
        bill.set("supplier", stored.get("supplier"));
        SaveServiceHelper.save(new DynamicObject[] {bill});
        result.put("succed", true);
        result.put("message", "");
        return result;
    }

    /** Whether the bill changes a field that mall orders copy (name, unit, model, barcode, tax rate). */
    public static boolean checkChangeFieldInfluenceMalOrder(DynamicObject bill) {
        return bill.getDynamicObjectCollection("entryentity").stream()
                .anyMatch(c -> c.getString("entryname").isEmpty() && ORDER_FIELDS.contains(c.getString("chgfield")));
    }

    /** Whether the bill changes the attributes or the category, which decide the goods' SPU. */
    public static boolean checkAttributeChangeInfluenceSPU(DynamicObject bill) {
        return bill.getDynamicObjectCollection("entryentity").stream()
                .anyMatch(c -> ATTRIBUTE_ENTRY.equals(c.getString("entryname")) || SPU_FIELDS.contains(c.getString("chgfield")));
    }

    /** A reference of the same entity as the old value, or the bare id when the old value was no reference. */
    public static Object referenceLike(Object oldValue, long id) {
        if (oldValue instanceof DynamicObject) {
            return Store.reference(((DynamicObject) oldValue).getDynamicObjectType().getName(), id);
        }
        return id == 0L ? null : id;
    }

    /** The text read back as the old value's type. */
    public static Object typed(Object oldValue, String text) {
        if (oldValue instanceof BigDecimal) {
            return DynamicObject.toBigDecimal(text);
        }
        if (oldValue instanceof Long || oldValue instanceof Integer) {
            return DynamicObject.toLong(text);
        }
        if (oldValue instanceof Boolean) {
            return Boolean.valueOf(text);
        }
        if (oldValue instanceof Date) {
            return DynamicObject.toDate(text);
        }
        return text;
    }

    private static boolean addAttributeChanges(DynamicObjectCollection oldRows, DynamicObjectCollection newRows,
            DynamicObjectCollection changes) {
        Map<Long, DynamicObject> olds = new LinkedHashMap<>();
        oldRows.forEach(r -> olds.put(r.getLong("id"), r));
        boolean changed = false;
        int seq = 0;
        for (DynamicObject row : newRows) {
            seq++;
            DynamicObject old = olds.remove(row.getLong("id"));
            String newJson = attributeJson(row);
            String oldJson = old == null ? "" : attributeJson(old);
            if (!newJson.equals(oldJson)) {
                addAttributeChange(changes, old == null ? 0L : row.getLong("id"), seq, oldJson, newJson);
                changed = true;
            }
        }
        for (DynamicObject old : olds.values()) {
            addAttributeChange(changes, old.getLong("id"), old.getInt("seq"), attributeJson(old), "");
            changed = true;
        }
        return changed;
    }

    private static void addAttributeChange(DynamicObjectCollection changes, long rowId, int seq, String oldJson, String newJson) {
        DynamicObject change = changes.addNew();
        change.set("entryname", ATTRIBUTE_ENTRY);
        change.set("chgfield", ATTRIBUTE_ENTRY);
        change.set("fieldname", ATTRIBUTE_ENTRY);
        change.set("srcbillentryid", rowId);
        change.set("entryseq", seq);
        change.set("oldvalue", oldJson);
        change.set("newvalue", newJson);
        change.set("infotype", INFOTYPE_PLAIN);
    }

    private static String attributeJson(DynamicObject row) {
        JSONObject json = new JSONObject(true);
        json.put("prodattribute", row.getLong("prodattribute"));
        json.put("prodattributevalue", row.getLong("prodattributevalue"));
        json.put("attributeremark", row.getString("attributeremark"));
        return json.toJSONString();
    }
}
