// Stand-in for FirebaseCrashlytics (com.google.firebase:firebase-crashlytics), not the real library, which
// Maven Central does not serve. It uploads nothing: it takes the calls the app makes and logs them
// (android.util.Log tag "FirebaseCrashlyticsStandIn").
package com.google.firebase.crashlytics;

import android.util.Log;

public class FirebaseCrashlytics {

    private static final String TAG = "FirebaseCrashlyticsStandIn";
    private static final FirebaseCrashlytics instance = new FirebaseCrashlytics();

    public static FirebaseCrashlytics getInstance() {
        return instance;
    }

    public void setUserId(String userId) {
        Log.i(TAG, "user id: " + userId);
    }

    public void setCustomKey(String key, int value) {
        Log.i(TAG, "key " + key + " = " + value);
    }

    public void recordException(Throwable throwable) {
        Log.w(TAG, "non-fatal: " + throwable);
    }
}
