// Replacement for the SCM common library: the purchase salesperson scopes (pur_bizperson rows) of the current user.
package kd.scm.common.util;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public class PurBizPersonUtil {

    /** The named fields of each pur_bizperson row whose user is the current user. */
    public static DynamicObjectCollection getBizPartners(String[] fields) {
        return QueryServiceHelper.query("pur_bizperson", String.join(",", fields),
                new QFilter[] {new QFilter("user", "=", RequestContext.getOrCreate().getCurrUserId())});
    }
}
