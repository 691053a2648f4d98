// Stand-in for the business platform: the permissions, read from the store: a bos_user row with superuser set
// holds every permission in every organisation; other users hold those of their perm_userperm rows
// (user, org, entity, permitem).
package kd.bos.servicehelper.permission;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.permission.api.HasPermOrgResult;
import kd.bos.stub.Query;
import kd.bos.stub.Store;

public class PermissionServiceHelper {

    public static boolean isSuperUser(long userId) {
        DynamicObject user = Store.row("bos_user", userId);
        return user != null && user.getBoolean("superuser");
    }

    public static boolean checkPermission(Long userId, String appId, String entityNum, String permItemId) {
        return isSuperUser(userId) || !grants(userId, entityNum, permItemId).isEmpty();
    }

    public static HasPermOrgResult getAllPermOrgs(long userId, String orgViewType, String appId, String entityNum,
            String permItemId) {
        if (isSuperUser(userId)) {
            return new HasPermOrgResult(true, new ArrayList<>());
        }
        List<Long> orgs = new ArrayList<>();
        for (DynamicObject grant : grants(userId, entityNum, permItemId)) {
            orgs.add(grant.getLong("org.id"));
        }
        return new HasPermOrgResult(false, orgs);
    }

    public static HasPermOrgResult getAllPermOrgs(long userId, String orgViewType, boolean includeSub, String appId,
            String entityNum, String permItemId) {
        return getAllPermOrgs(userId, orgViewType, appId, entityNum, permItemId);
    }

    private static List<DynamicObject> grants(long userId, String entityNum, String permItemId) {
        return Query.load("perm_userperm", new QFilter[]{new QFilter("user.id", "=", userId),
                new QFilter("entity", "=", entityNum), new QFilter("permitem", "=", permItemId)});
    }
}
