// Replacement for the mall-core library: applies one changed header field of a goods change bill to the goods.
package kd.scm.malcore.util.prodinfochange.handle;

import kd.bos.dataentity.entity.DynamicObject;
import kd.scm.malcore.util.prodinfochange.MalProdInfoChangeUtil;

/**
 * The change entry names the field (chgfield) and holds the new value as text (newvalue), or for a field that
 * refers to basic data (infotype "2") the id of the new row (basedataid).
 */
public class CommonFieldChangeHandle {

    public void changeEffectUpdateProd(DynamicObject change, DynamicObject prod) {
        String field = change.getString("chgfield");
        if (MalProdInfoChangeUtil.INFOTYPE_BASEDATA.equals(change.getString("infotype"))) {
            prod.set(field, MalProdInfoChangeUtil.referenceLike(prod.get(field), change.getLong("basedataid")));
        } else {
            prod.set(field, MalProdInfoChangeUtil.typed(prod.get(field), change.getString("newvalue")));
        }
    }
}
