// Replacement for the SCM common library: the e-commerce platforms the tenant has opened.
package kd.scm.common.ecapi.util;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public class EmalParamsUtil {

    /** The platform values of the enabled admissions (pmm_ecadmit) whose openstatus is "2" (opened). */
    public static List<String> getOpenedEmalNumberList() {
        QFilter filter = new QFilter("enable", "=", "1").and(new QFilter("openstatus", "=", "2"));
        List<String> platforms = new ArrayList<>();
        for (DynamicObject row : QueryServiceHelper.query("pmm_ecadmit", "platform", filter.toArray(), "platform")) {
            if (!platforms.contains(row.getString("platform"))) {
                platforms.add(row.getString("platform"));
            }
        }
        return platforms;
    }
}
