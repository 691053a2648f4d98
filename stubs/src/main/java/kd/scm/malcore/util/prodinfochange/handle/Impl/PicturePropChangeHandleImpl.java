// Replacement for the mall-core library: applies the changed thumbnail and pictures of a goods change bill.
package kd.scm.malcore.util.prodinfochange.handle.Impl;

import kd.bos.dataentity.entity.DynamicObject;
import kd.scm.malcore.util.prodinfochange.MalProdInfoChangeUtil;
import kd.scm.malcore.util.prodinfochange.handle.CommonFieldChangeHandle;

/** The bill holds each picture field twice, old ("old" + field) and new; a differing new one goes to the goods. */
public class PicturePropChangeHandleImpl extends CommonFieldChangeHandle {

    @Override
    public void changeEffectUpdateProd(DynamicObject bill, DynamicObject prod) {
        for (String field : MalProdInfoChangeUtil.PICTURE_FIELDS) {
            String newValue = bill.getString(field);
            if (!newValue.equals(bill.getString("old" + field))) {
                prod.set(field, newValue);
            }
        }
    }
}
