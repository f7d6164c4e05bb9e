// Stand-in for Google Mobile Ads (not served here): offline, no ad ever fills unless a test sets testFill.
package com.google.android.gms.ads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.ads.initialization.InitializationStatus;
import com.google.android.gms.ads.initialization.OnInitializationCompleteListener;

import java.util.function.Consumer;

public class MobileAds {
    /** The one test seam (not real API): returns an ad of the asked format, or null for no fill. */
    public interface Fill {
        Object fill(Class<?> format, String adUnitId);
    }

    /** null (the default) means offline: every load fails. Only tests set it. */
    public static Fill testFill;

    public static void initialize(Context context, OnInitializationCompleteListener listener) {
        InitializationStatus status = new InitializationStatus() {};
        new Handler(Looper.getMainLooper()).post(() -> listener.onInitializationComplete(status));
    }

    // Shared by the loaders (not real API): answers on the main looper, as the SDK does.
    public static <T> void deliver(Class<T> format, String adUnitId, Consumer<T> loaded, Consumer<LoadAdError> failed) {
        Fill source = testFill;
        Object ad = source == null ? null : source.fill(format, adUnitId);
        new Handler(Looper.getMainLooper()).post(() -> {
            if (format.isInstance(ad)) loaded.accept(format.cast(ad));
            else if (failed != null) failed.accept(new LoadAdError(2, "Network error.", "com.google.android.gms.ads"));
        });
    }
}
