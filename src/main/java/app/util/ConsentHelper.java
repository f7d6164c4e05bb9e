/*
 * Wraps three calls of the consent library: refreshing the consent status, showing the form when
 * the library finds it is required, and clearing the stored consent.
 */
package app.util;

import android.app.Activity;
import android.content.Context;
import android.util.Log;

import com.google.android.ump.ConsentInformation;
import com.google.android.ump.ConsentRequestParameters;
import com.google.android.ump.UserMessagingPlatform;

/**
 * Ad consent through the User Messaging Platform: asked for at start, its form shown on the home
 * screen when required.
 */
public final class ConsentHelper {

    public interface ConsentListener {
        void onConsentChanged(boolean personalized);
    }

    public static void updateConsentInfo(Activity activity) {
        // Only logs the outcome; nothing waits for it to finish.
        UserMessagingPlatform.getConsentInformation(activity).requestConsentInfoUpdate(activity,
                new ConsentRequestParameters.Builder().build(),
                () -> Log.d("Consent", "consent information updated"),
                error -> Log.d("Consent", error.getMessage()));
    }

    public static void showConsentForm(Activity activity, ConsentListener listener) {
        ConsentInformation info = UserMessagingPlatform.getConsentInformation(activity);
        // The callback runs whether the form was shown, not needed or failed; the error is
        // ignored, and the listener receives whether ads may be requested now.
        UserMessagingPlatform.loadAndShowConsentFormIfRequired(activity,
                error -> listener.onConsentChanged(info.canRequestAds()));
    }

    public static void resetConsent(Context context) {
        UserMessagingPlatform.getConsentInformation(context).reset();
    }
}
