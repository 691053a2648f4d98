// Replacement for the SCM common library: the mall's version switch, default currency and e-commerce suppliers.
package kd.scm.common.util;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public class MalOrderUtil {

    /** The application and parameter (in scm_sysparam) that switch the mall to its default (new) version. */
    private static final String MAL_APP = "mal";
    private static final String MAL_VERSION_PARAM = "defaultmalversion";

    /** Whether the mall runs its default (new) version; false unless the parameter is "true". */
    public static boolean getDefaultMalVersion() {
        return Boolean.parseBoolean(ParamUtil.getSysCtrlParam(MAL_APP, MAL_VERSION_PARAM));
    }

    /** The id of the currency numbered CNY (bd_currency), as text; "" when there is none. */
    public static String getDefaultCurrency() {
        DynamicObject row = QueryServiceHelper.queryOne("bd_currency", "id",
                new QFilter[] {new QFilter("number", "=", "CNY")});
        return row == null ? "" : row.getString("id");
    }

    /** The supplier recorded on the admission (pmm_ecadmit) of the platform; 0 when there is none. */
    public static Long getEcSupplierId(String platform) {
        DynamicObject row = QueryServiceHelper.queryOne("pmm_ecadmit", "supplier",
                new QFilter[] {new QFilter("platform", "=", platform)});
        return row == null ? 0L : row.getLong("supplier");
    }
}
