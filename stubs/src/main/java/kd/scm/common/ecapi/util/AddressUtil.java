// Replacement for the SCM common library: the address numbers of a platform matched to an administrative division.
package kd.scm.common.ecapi.util;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public class AddressUtil {

    /** Rows {admindivision, platform, longnumber}: the platform's address number for a division. */
    private static final String ENTITY = "mal_addressmatch";

    /** The platform's long address number matched to the division; "" when none is matched. */
    public static String getLongNumber(Long admindivisionId, String platform) {
        QFilter filter = new QFilter("admindivision", "=", admindivisionId).and(new QFilter("platform", "=", platform));
        DynamicObject row = QueryServiceHelper.queryOne(ENTITY, "longnumber", filter.toArray());
        return row == null ? "" : row.getString("longnumber");
    }
}
