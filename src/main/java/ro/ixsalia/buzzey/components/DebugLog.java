package ro.ixsalia.buzzey.components;

import android.util.Log;

/**
 * Static log facade. Messages go to logcat under the app tag unless a tag is given; errors are
 * logged at error level.
 */
public abstract class DebugLog {

    private static final String TAG = "Buzzey";

    public static void print(String message) {
        Log.d(TAG, String.valueOf(message));
    }

    public static void print(String tag, String message) {
        Log.d(tag, String.valueOf(message));
    }

    public static void error(String message) {
        Log.e(TAG, String.valueOf(message));
    }
}
