/* Stand-in for the Kingdee Cosmic platform (kd.bos): the request context; the current user is the system property
 * kd.user (default 1). Sign-in is not rebuilt. */
package kd.bos.context;

public class RequestContext {

    private static final RequestContext CONTEXT = new RequestContext();

    public static RequestContext get() {
        return CONTEXT;
    }

    public String getUserId() {
        return System.getProperty("kd.user", "1");
    }

    public long getCurrUserId() {
        return Long.parseLong(getUserId());
    }
}
