// Stand-in of the host platform: parts of cache and lock keys.
package kd.bos.entity.cache;

public class CacheKeyUtil {

    /** The data centre (account) of the store. The stand-in has one store, so one account. */
    private static final String ACCOUNT_ID = "default";

    public static String getAcctId() {
        return ACCOUNT_ID;
    }
}
