// Stand-in for the business platform: the organisations, read from the stored bos_org rows.
package kd.bos.servicehelper.org;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDBizException;
import kd.bos.stub.Store;

public class OrgUnitServiceHelper {

    /** The organisation without a parent. */
    public static Long getRootOrgId() {
        for (DynamicObject org : Store.rows("bos_org")) {
            if (org.getLong("parent") == 0L) {
                return org.getLong("id");
            }
        }
        throw new KDBizException("No root organisation.");
    }
}
