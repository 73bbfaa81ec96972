// Stand-in for androidx.core's ContextCompat, which no registry here serves: only the member that
// the project calls, doing its work through Context.
package androidx.core.content;

import android.content.Context;

public final class ContextCompat {
    private ContextCompat() {
    }

    /**
     * There is no fallback below API 23, unlike androidx.
     */
    public static int getColor(Context context, int id) {
        return context.getColor(id);
    }
}
