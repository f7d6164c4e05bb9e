// Stand-in for Firebase Analytics (not served here): events go to the log only, no network.
package com.google.firebase.analytics;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;

/**
 * Keeps one instance per application context; logEvent merges defaults and parameters and writes
 * them to the log, never sending them.
 */
public final class FirebaseAnalytics {
    private static FirebaseAnalytics instance;
    private final Context app;
    private Bundle defaultParameters;

    private FirebaseAnalytics(Context app) {
        this.app = app;
    }

    public static synchronized FirebaseAnalytics getInstance(Context context) {
        Context app = context.getApplicationContext();
        if (instance == null || instance.app != app) instance = new FirebaseAnalytics(app);
        return instance;
    }

    public void logEvent(String name, Bundle params) {
        Bundle event = defaultParameters == null ? new Bundle() : new Bundle(defaultParameters);
        if (params != null) event.putAll(params);
        Log.i("FA", "Logging event: " + name + ", " + event);
    }

    // null clears the defaults.
    public void setDefaultEventParameters(Bundle parameters) {
        defaultParameters = parameters == null ? null : new Bundle(parameters);
    }
}
