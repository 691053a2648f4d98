// Replacement for the SCM common library: e-commerce platform names and standards, from pmm_ecadmit rows.
package kd.scm.common.helper.apiconnector.api.util;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.scm.common.ecapi.enums.EcPlatformEnum;

public class EcApiUtil {

    /** The mall name of the platform: its admission's name, else the platform's own name, else "". */
    public static String getMalName(String platform) {
        DynamicObject row = admission("platform", platform);
        if (row != null && !row.getString("name").isEmpty()) {
            return row.getString("name");
        }
        EcPlatformEnum e = EcPlatformEnum.fromVal(platform);
        return e == null ? "" : e.getName();
    }

    /** The platform whose admission uses this classification standard; "" when none does. */
    public static String getSource(String standardId) {
        DynamicObject row = admission("standard", standardId);
        return row == null ? "" : row.getString("platform");
    }

    /** The id of the classification standard on the platform's admission; "" when there is none. */
    public static String getStandard(String platform) {
        DynamicObject row = admission("platform", platform);
        return row == null || row.getLong("standard") == 0L ? "" : row.getString("standard");
    }

    private static DynamicObject admission(String field, Object value) {
        return QueryServiceHelper.queryOne("pmm_ecadmit", "platform,name,standard",
                new QFilter[] {new QFilter(field, "=", value)});
    }
}
