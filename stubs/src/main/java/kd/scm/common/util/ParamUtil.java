// Replacement for the SCM common library: system control parameters, kept as rows of scm_sysparam.
package kd.scm.common.util;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * One scm_sysparam row per application: {"appid": "&lt;app&gt;", "&lt;param&gt;": "&lt;value&gt;", ...}.
 */
public class ParamUtil {

    private static final String ENTITY = "scm_sysparam";

    /** The parameter's value as text, or null when the application has no such parameter. */
    public static String getSysCtrlParam(String appId, String paramKey) {
        DynamicObject row = BusinessDataServiceHelper.loadSingle(ENTITY, "appid," + paramKey,
                new QFilter[] {new QFilter("appid", "=", appId)});
        if (row == null || row.get(paramKey) == null) {
            return null;
        }
        return row.getString(paramKey);
    }
}
