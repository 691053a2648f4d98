// Replacement for the mall-core library: applies the changed attribute rows of a goods change bill.
package kd.scm.malcore.util.prodinfochange.handle.Impl;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.stub.Store;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.scm.malcore.util.prodinfochange.MalProdInfoChangeUtil;
import kd.scm.malcore.util.prodinfochange.handle.CommonFieldChangeHandle;

/**
 * Each bill entry with entryname "prodattributeentry" is one attribute row of the goods (srcbillentryid, 0 for a
 * new row) with its new values as JSON in newvalue ({prodattribute, prodattributevalue, attributeremark}); an
 * empty newvalue removes the row.
 */
public class ProdAttributeEntryChangeHandleImpl extends CommonFieldChangeHandle {

    @Override
    public void changeEffectUpdateProd(DynamicObject bill, DynamicObject prod) {
        DynamicObjectCollection rows = prod.getDynamicObjectCollection(MalProdInfoChangeUtil.ATTRIBUTE_ENTRY);
        for (DynamicObject change : bill.getDynamicObjectCollection("entryentity")) {
            if (!MalProdInfoChangeUtil.ATTRIBUTE_ENTRY.equals(change.getString("entryname"))) {
                continue;
            }
            long rowId = change.getLong("srcbillentryid");
            DynamicObject row = rows.stream().filter(r -> rowId != 0L && r.getLong("id") == rowId).findFirst().orElse(null);
            if (change.getString("newvalue").isEmpty()) {
                rows.remove(row);
                continue;
            }
            if (row == null) {
                row = rows.addNew();
                row.set("seq", change.getInt("entryseq"));
            }
            JSONObject values = JSON.parseObject(change.getString("newvalue"));
            row.set("prodattribute", Store.reference("pmm_prodattribute", values.getLongValue("prodattribute")));
            row.set("prodattributevalue", Store.reference("pmm_prodattributevalue", values.getLongValue("prodattributevalue")));
            row.set("attributeremark", values.getString("attributeremark"));
        }
    }
}
