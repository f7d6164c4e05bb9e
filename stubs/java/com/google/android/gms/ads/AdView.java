// Stand-in for Google Mobile Ads (not served here): a banner view that stays empty (offline, never fills).
package com.google.android.gms.ads;

import android.content.Context;
import android.util.Log;
import android.widget.FrameLayout;

public final class AdView extends FrameLayout {
    private AdSize adSize;
    private String adUnitId;

    public AdView(Context context) {
        super(context);
    }

    public void setAdSize(AdSize adSize) {
        this.adSize = adSize;
    }

    public void setAdUnitId(String adUnitId) {
        this.adUnitId = adUnitId;
    }

    public void loadAd(AdRequest request) {
        if (adSize == null || adUnitId == null) {
            throw new IllegalStateException("The ad size and ad unit ID must be set before loadAd is called.");
        }
        // No listener is set by the app; the failure (no fill offline) is only logged.
        Log.i("Ads", "Banner " + adUnitId + " (" + adSize.getWidth() + "x" + adSize.getHeight() + ") failed to load: Network error.");
    }
}
