// Stand-in for the business platform: the user, organisation and tenant of the run, set by the start or a test.
package kd.bos.context;

import kd.bos.lang.Lang;

public class RequestContext {

    private static RequestContext current = new RequestContext();

    private long currUserId = 1L;
    private String userName = "administrator";
    private long orgId = 1L;
    private String tenantId = "tenant";
    private Long bizPartnerId;
    private String traceId = "trace";

    public static RequestContext get() {
        return current;
    }

    public static RequestContext getOrCreate() {
        return current;
    }

    /** Starts a new context with the given user and organisation. */
    public static RequestContext create(long userId, long orgId) {
        current = new RequestContext();
        current.currUserId = userId;
        current.orgId = orgId;
        return current;
    }

    public long getCurrUserId() {
        return currUserId;
    }

    public String getUserId() {
        return String.valueOf(currUserId);
    }

    public String getUserName() {
        return userName;
    }

    public long getOrgId() {
        return orgId;
    }

    public String getTenantId() {
        return tenantId;
    }

    public Long getBizPartnerId() {
        return bizPartnerId;
    }

    public String getTraceId() {
        return traceId;
    }

    public Lang getLang() {
        return Lang.zh_CN;
    }
}
