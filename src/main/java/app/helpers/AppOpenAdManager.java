/*
 * Loads and shows an AdMob app open ad at a set frequency of visits to one activity. The
 * constructor starts a first load and registers for activity lifecycle callbacks. Each resume of
 * the named activity bumps a counter kept in Prefs, and shouldShowAd gates loading on that
 * counter. showAdIfAvailable shows a loaded ad less than four hours old and calls the listener
 * when no ad will be shown or when the ad closes. Load and show callbacks update the shared fields
 * appOpenAd, isLoadingAd and loadTime, and the static isShowing flag.
 */
package app.helpers;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.os.Bundle;
import android.util.Log;

import com.google.android.gms.ads.AdError;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.appopen.AppOpenAd;

import java.util.Date;

public class AppOpenAdManager implements Application.ActivityLifecycleCallbacks {


    /**
     * Notified when showAdIfAvailable shows no ad, or when the shown ad is dismissed or fails to
     * show.
     */
    public interface AppOpenAdListener {
        void onFinished();
    }

    private AppOpenAd appOpenAd = null;
    private boolean isLoadingAd = false;
    private long loadTime = 0;
    private int frequency;
    private Activity currentActivity;
    private final String adUnitId;
    private final String activityName;
    /**
     * Static, so one flag is shared by every instance; it is set just before show and cleared by
     * the dismiss and failure callbacks.
     */
    private static boolean isShowing = false;
    private boolean isEnabled;

    public AppOpenAdManager(Application application,
                            Class<?> activityClass,
                            String adUnitId,
                            int frequency,
                            boolean enabled) {
        this.adUnitId = adUnitId;
        // A frequency of 0 becomes 1, so the modulo in shouldShowAd never divides by zero.
        this.frequency = frequency == 0 ? 1 : frequency;
        this.activityName = activityClass.getName();
        this.isEnabled = enabled;
        // The first load uses the application context and runs before the lifecycle callbacks are
        // registered.
        loadAd(application.getApplicationContext());
        application.registerActivityLifecycleCallbacks(this);
    }

    private int getCounter(Context context) {
        return (int) Prefs.getPreference(context, "APP_OPEN_COUNTER", 0);
    }

    private void incrementCounter(Context context) {
        int counter = getCounter(context) + 1;
        Prefs.putPreference(context, "APP_OPEN_COUNTER", counter);
    }

    private boolean shouldShowAd(Context context) {
        if (!isEnabled) return false;
        int counter = getCounter(context);
        // The counter must be positive and counter plus one a multiple of frequency: with
        // frequency 3, counters 2, 5 and 8 pass and 3 fails; with frequency 1 any positive counter
        // passes.
        return counter > 0 && (counter + 1) % frequency == 0;
    }

    private boolean wasLoadedWithin(long hours) {
        long dateDifference = (new Date()).getTime() - this.loadTime;
        // Hours to milliseconds: 4 hours gives 14,400,000 ms.
        long windowMillis = hours * 3600000;
        return dateDifference < windowMillis;
    }

    /**
     * Request an ad
     */
    @SuppressWarnings("WeakerAccess")
    public void loadAd(Context context) {
        // Do not load ad if there is an unused ad or one is already loading.
        if (isLoadingAd || isAdAvailable()) {
            return;
        }
        // Skips the request entirely when the enabled flag or the counter rule says no ad is due.
        if (!shouldShowAd(context)) return;
        isLoadingAd = true;
        AdRequest request = new AdRequest.Builder().build();
        AppOpenAd.load(context, adUnitId, request, AppOpenAd.APP_OPEN_AD_ORIENTATION_PORTRAIT,
                new AppOpenAd.AppOpenAdLoadCallback() {
                    @Override
                    public void onAdLoaded(AppOpenAd ad) {
                        AppOpenAdManager.this.appOpenAd = ad;
                        AppOpenAdManager.this.isLoadingAd = false;
                        loadTime = (new Date()).getTime();
                    }

                    @Override
                    public void onAdFailedToLoad(LoadAdError loadAdError) {
                        // Only the loading flag is reset, so the next loadAd call may request
                        // again.
                        AppOpenAdManager.this.isLoadingAd = false;
                    }
                });
    }

    /**
     * Check if ad exists and can be shown.
     */
    public boolean isAdAvailable() {
        return appOpenAd != null && wasLoadedWithin(4);
    }

    public void updateConfig(Context context, boolean isEnabled, int frequency) {
        this.frequency = frequency == 0 ? 1 : frequency;
        this.isEnabled = isEnabled;
        loadAd(context);
    }

    /**
     * Show the ad if one isn't already showing. The listener is told at once when no ad is shown.
     */
    @SuppressWarnings("WeakerAccess")
    public void showAdIfAvailable(Activity activity, final AppOpenAdListener listener) {
        currentActivity = activity;
        if (isShowing) {
            Log.d("AppOpenManager", "The app open ad is already showing.");
            listener.onFinished();
            return;
        }

        if (!isAdAvailable()) {
            Log.d("AppOpenManager", "The app open ad is not ready yet.");
            listener.onFinished();
            // Reports completion first, then requests an ad for a later call; the request still
            // goes through the loading and frequency checks.
            loadAd(currentActivity);
            return;
        }
        Log.d("AppOpenManager", "Will show ad.");
        FullScreenContentCallback fullScreenContentCallback =
                new FullScreenContentCallback() {

                    @Override
                    public void onAdDismissedFullScreenContent() {
                        // Set the reference to null so isAdAvailable() returns false.
                        Log.d("AppOpenManager", "onAdDismissedFullScreenContent.");
                        AppOpenAdManager.this.appOpenAd = null;
                        isShowing = false;
                        listener.onFinished();
                    }

                    @Override
                    public void onAdFailedToShowFullScreenContent(AdError adError) {
                        // Set the reference to null so isAdAvailable() returns false.
                        AppOpenAdManager.this.appOpenAd = null;
                        isShowing = false;

                        Log.d("AppOpenManager", "onAdFailedToShowFullScreenContent: "
                                + adError.getMessage());
                        listener.onFinished();
                        // After a failed show a new load is requested, subject to the same checks
                        // as any loadAd call.
                        loadAd(currentActivity);
                    }

                    @Override
                    public void onAdShowedFullScreenContent() {
                        Log.d("AppOpenManager", "onAdShowedFullScreenContent.");
                    }
                };
        // Set before show so that activity start and resume callbacks during the ad leave
        // currentActivity unchanged, and a second call returns at once.
        isShowing = true;
        appOpenAd.setFullScreenContentCallback(fullScreenContentCallback);
        appOpenAd.show(currentActivity);

    }

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {

    }

    @Override
    public void onActivityStarted(Activity activity) {
        if (!isShowing) {
            currentActivity = activity;
        }
    }

    @Override
    public void onActivityResumed(Activity activity) {
        if (!isShowing) {
            currentActivity = activity;
        }
        // Compares full class names, so only the activity class given to the constructor advances
        // the counter.
        if (activityName.equals(activity.getClass().getName())) {
            incrementCounter(activity);
        }
    }

    @Override
    public void onActivityPaused(Activity activity) {

    }

    @Override
    public void onActivityStopped(Activity activity) {

    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {

    }

    @Override
    public void onActivityDestroyed(Activity activity) {
        // Clears the reference when any activity is destroyed, not only the one held.
        currentActivity = null;
    }
}
