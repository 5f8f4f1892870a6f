/*
 * Holds start-up work in a static method on a class that cannot be instantiated; any Throwable
 * from Firebase initialisation, Errors included, is caught and logged.
 */
package unnamed;

import android.content.Context;
import android.util.Log;

import com.google.firebase.FirebaseApp;

/**
 * Start-up work for the application.
 */
public final class AppStartup {

    private AppStartup() {
    }

    /** Initialises Firebase; without its project settings it stays uninitialised, and start goes on. */
    public static void initialize(Context context) {
        try {
            FirebaseApp.initializeApp(context);
        } catch (Throwable t) {
            Log.w("AppStartup", "Firebase not initialised", t);
        }
    }
}
