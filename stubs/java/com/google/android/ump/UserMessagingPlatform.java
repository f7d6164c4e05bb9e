// Stand-in for Google's User Messaging Platform (not served here): a form is shown only when consent
// is required, which this stand-in never reports, so the listener is called at once.
package com.google.android.ump;

import android.app.Activity;
import android.content.Context;

public class UserMessagingPlatform {

    public static ConsentInformation getConsentInformation(Context context) {
        return ConsentInformation.INSTANCE;
    }

    public static void loadAndShowConsentFormIfRequired(Activity activity,
                                                        ConsentForm.OnConsentFormDismissedListener listener) {
        ConsentInformation info = ConsentInformation.INSTANCE;
        listener.onConsentFormDismissed(info.getConsentStatus() == ConsentInformation.ConsentStatus.UNKNOWN
                ? new FormError(1, "Consent information is not up to date.") : null);
    }
}
