/*
 * Writes each error to the Android log at error level, tagged with the source, as "action:
 * message".
 */
package elberfelder.studienbibel.util;

import android.content.Context;
import android.util.Log;

public final class ErrorLog {
    public static final ErrorLog INSTANCE = new ErrorLog();

    private ErrorLog() {
    }

    public void logError(Context c, String source, String action, String message) {
        Log.e(source, action + ": " + message);
    }
}
