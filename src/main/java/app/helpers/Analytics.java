/*
 * Wraps FirebaseAnalytics: each static method fetches the instance for the given context and then
 * logs an event or sets or clears the default event parameters. EventParams is a chainable builder
 * over one Bundle, and getBundle hands that Bundle straight to Firebase.
 */
package app.helpers;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;

import com.google.firebase.analytics.FirebaseAnalytics;

public final class Analytics {

    public static void clearDefaultEventParams(Context context) {
        // Passing null clears the defaults set by setDefaultEventParams.
        FirebaseAnalytics.getInstance(context).setDefaultEventParameters(null);
    }

    public static void logEvent(Context context, String event) {
        FirebaseAnalytics.getInstance(context).logEvent(event, null);
    }

    /**
     * Records that the activity came to the screen.
     */
    public static void logResume(Activity activity) {
        // Logs a screen_view event whose screen_class is the activity's simple class name, e.g.
        // MainActivity for app.MainActivity.
        logEventWithParams(activity, "screen_view",
                new EventParams().putString("screen_class", activity.getClass().getSimpleName()));
    }

    public static void logEventWithParams(Context context, String event, EventParams params) {
        FirebaseAnalytics.getInstance(context).logEvent(event, params.getBundle());
    }

    public static void setDefaultEventParams(Context context, EventParams params) {
        FirebaseAnalytics.getInstance(context).setDefaultEventParameters(params.getBundle());
    }

    public static class EventParams {
        private final Bundle bundle = new Bundle();

        public Bundle getBundle() {
            return bundle;
        }

        public EventParams putLong(String key, long value) {
            bundle.putLong(key, value);
            return this;
        }

        public EventParams putString(String key, String value) {
            bundle.putString(key, value);
            return this;
        }

        public EventParams putBoolean(String key, boolean value) {
            // Booleans are stored as the strings true or false, not as Bundle booleans, so readers
            // see a string parameter.
            bundle.putString(key, Boolean.toString(value));
            return this;
        }
    }
}
