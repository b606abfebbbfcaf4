/* Stand-in for the Kingdee Cosmic platform (kd.bos): resource texts; each text is returned as it is written. */
package kd.bos.dataentity.resource;

public class ResManager {

    /**
     * Ignores the resource id, unlike the platform, which looks the text up by it.
     */
    public static String loadKDString(String text, String resourceId, String systemType, Object... args) {
        return text;
    }

    public static String LoadKDString(String text, String resourceId) {
        return text;
    }
}
