package elberfelder.studienbibel.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Locale;

public final class AppUtils {
    public static final AppUtils INSTANCE = new AppUtils();

    private AppUtils() {
    }

    public SharedPreferences getPreferences(Context c) {
        return PreferenceManager.getDefaultSharedPreferences(c);
    }

    // No working decoder is written here: the text is handed back unchanged.
    public String decode(String text, String key) {
        return text;
    }

    /**
     * Turns a note's stored "yyyy-MM-dd HH:mm:ss" into the device's local date-and-time form.
     */
    public String formatDate(String date) {
        try {
            // SimpleDateFormat is not thread-safe, so each call builds its own.
            SimpleDateFormat stored = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
            return DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.SHORT, Locale.getDefault())
                    .format(stored.parse(date));
        } catch (ParseException ex) {
            // A string that does not match the stored pattern is shown as stored instead of
            // failing.
            return date;
        }
    }
}
