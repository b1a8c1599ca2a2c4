/*
 * Keeps one process-wide Context for the handlers. setContext stores the application context, so
 * passing an Activity does not keep it alive.
 */
package util;

import android.content.Context;

/**
 * Holds the application Context that the library's caller hands in before using the handlers.
 */
public class AppContext {

    private static Context context;

    public static void setContext(Context context) {
        AppContext.context = context.getApplicationContext();
    }

    public static Context getContext() {
        return context;
    }

}
