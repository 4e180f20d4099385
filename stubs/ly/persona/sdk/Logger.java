// Stand-in for the Persona ad SDK (not the real SDK). See README.md, "stubs/".
package ly.persona.sdk;

import android.util.Log;

public class Logger {
    public static void debug(String msg) { Log.d("Persona", msg); }
    public static void error(String msg) { Log.e("Persona", msg); }
}
