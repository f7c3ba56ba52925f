// Stand-in of the host platform: the request context (current user, org and trace id) of a thread.
package kd.bos.context;

import java.util.UUID;

public class RequestContext {

    private static final InheritableThreadLocal<RequestContext> CURRENT = new InheritableThreadLocal<>();
    private static volatile RequestContext main = new RequestContext("0", 0L);

    private final String userId;
    private final Long orgId;
    private final String traceId = UUID.randomUUID().toString().replace("-", "");

    public RequestContext(String userId, Long orgId) {
        this.userId = userId;
        this.orgId = orgId;
    }

    /** The context of this thread, or the one the start set. */
    public static RequestContext get() {
        RequestContext ctx = CURRENT.get();
        return ctx != null ? ctx : main;
    }

    /** The start sets the context every thread sees unless one of its own is set. */
    public static void setMain(RequestContext ctx) {
        main = ctx;
    }

    /** Sets (or with null clears) the context of the current thread. */
    public static void set(RequestContext ctx) {
        if (ctx == null) {
            CURRENT.remove();
        } else {
            CURRENT.set(ctx);
        }
    }

    public String getUserId() {
        return userId;
    }

    public Long getOrgId() {
        return orgId;
    }

    public String getTraceId() {
        return traceId;
    }

    /**
     * Fixed here; the host returns the client address the deployment is configured with.
     */
    public String getClientFullContextPath() {
        return "http://localhost/ierp/";
    }
}
