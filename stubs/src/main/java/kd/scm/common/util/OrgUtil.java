// Replacement for the SCM common library: the purchase organisations where the user may view an entity.
package kd.scm.common.util;

import java.util.ArrayList;
import java.util.List;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.permission.api.HasPermOrgResult;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;

public class OrgUtil {

    /** The view permission item, as the project's own lists ask for it. */
    private static final String VIEW_PERM_ITEM = "47150e89000000ac";

    /** The orgs of the user's view permission on the entity; with all-org permission every purchase org (bos_org). */
    public static List<Long> getAllPurViewPermissionOrgs(String entityName) {
        HasPermOrgResult result = PermissionServiceHelper.getAllPermOrgs(RequestContext.getOrCreate().getCurrUserId(),
                "02", "pmm", entityName, VIEW_PERM_ITEM);
        if (!result.hasAllOrgPerm()) {
            return new ArrayList<>(result.getHasPermOrgs());
        }
        List<Long> orgs = new ArrayList<>();
        for (DynamicObject org : QueryServiceHelper.query("bos_org", "id", new QFilter[] {new QFilter("fispurchase", "=", true)})) {
            orgs.add(org.getLong("id"));
        }
        return orgs;
    }
}
