// Stand-in for the Persona ad SDK (not the real SDK). See README.md, "stubs/".
package ly.persona.sdk.util;

import android.app.Activity;

public class ActivityUtil {
    public static boolean isFinishing(Activity activity) {
        return activity.isFinishing() || activity.isDestroyed();
    }
}
