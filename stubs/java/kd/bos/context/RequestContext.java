/* Stand-in of the host platform, written from this module's calls. */
package kd.bos.context;

/** The process-wide current context (user, tenant, account). */
public class RequestContext {
    private static RequestContext current = new RequestContext();
    /**
     * User 1, tenant t1 and account a1 are fixed values in this stub, whereas the platform's
     * context carries those of the signed-in session.
     */
    private long userId = 1L;
    private String tenantId = "t1";
    private String accountId = "a1";

    public static RequestContext get() {
        return current;
    }

    public static RequestContext create(boolean flag) {
        return new RequestContext();
    }

    public static void set(RequestContext ctx) {
        current = ctx == null ? new RequestContext() : ctx;
    }

    public long getCurrUserId() {
        return userId;
    }

    public void setUserId(String userId) {
        this.userId = Long.parseLong(userId);
    }

    public String getTenantId() {
        return tenantId;
    }

    public void setTenantId(String tenantId) {
        this.tenantId = tenantId;
    }

    public String getAccountId() {
        return accountId;
    }

    public void setAccountId(String accountId) {
        this.accountId = accountId;
    }
}
