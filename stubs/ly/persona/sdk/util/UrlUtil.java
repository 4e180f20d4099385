// Stand-in for the Persona ad SDK (not the real SDK). See README.md, "stubs/".
package ly.persona.sdk.util;

public class UrlUtil {
    /** A URL that leaves the ad page for a store: a market:// link or a Play Store page. */
    public static boolean isRedirectUrl(String url) {
        return url != null && (url.startsWith("market://") || url.contains("play.google.com/store"));
    }
}
