/*
 * Process-wide setup: applies the saved locale, forces light mode, prepares remote config, starts
 * the Mobile Ads SDK and the app-open ad manager, and creates the general notification channel.
 * The app-open ad manager is built from remote config values and can be reconfigured later through
 * loadAppOpenAd. showAppOpenAd lets an activity either show an ad or carry on when there is no
 * manager.
 */
package com.misaza.cupace.activity;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.res.Configuration;

import androidx.appcompat.app.AppCompatDelegate;

import com.bumptech.glide.Glide;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.initialization.InitializationStatus;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.google.firebase.remoteconfig.FirebaseRemoteConfigSettings;
import com.misaza.cupace.R;

import app.helpers.AppOpenAdManager;
import app.util.LocaleHelper;
import app.util.NotificationChannelHelper;

import config.ReleaseBuildCheck;

public class RootApplication extends Application {

    private FirebaseRemoteConfig remoteConfig;
    private AppOpenAdManager appOpenAdManager;

    private void initNotificationChannel() {
        NotificationChannelHelper.buildGeneralChannel(this);
    }

    private void setupRemoteConfig() {
        remoteConfig = FirebaseRemoteConfig.getInstance();

        // Only non-release builds set a fetch interval of 3600 seconds; release builds keep the
        // library default.
        if (!ReleaseBuildCheck.isRelease()) {
            FirebaseRemoteConfigSettings configSettings = new FirebaseRemoteConfigSettings.Builder()
                    .setMinimumFetchIntervalInSeconds(3600)
                    .build();
            remoteConfig.setConfigSettingsAsync(configSettings);
        }
        remoteConfig.setDefaultsAsync(R.xml.remote_config);
        // The fetch runs asynchronously, so reads made right after it, such as loadAppOpenAd
        // during onCreate, see the defaults or values that were activated earlier.
        remoteConfig.fetchAndActivate();
    }

    private static void onAdsInitialized(InitializationStatus initializationStatus) {
    }

    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(LocaleHelper.applyLocale(base));
    }

    /**
     * The first call creates the manager with the release or tester app-open id; later calls only
     * pass the current remote values to it. The long count from remote config is narrowed to int.
     */
    public void loadAppOpenAd() {
        final int showAtEvery = (int) remoteConfig.getLong("show_app_open_ad_each_n_times");
        final boolean showOnFirstOpenApp = remoteConfig.getBoolean("show_app_open_ad");
        if (appOpenAdManager == null) {
            int appOpenCode;
            if (ReleaseBuildCheck.isRelease()) {
                appOpenCode = R.string.app_open_unit_id;
            } else {
                appOpenCode = R.string.tester_app_open_unit_id;
            }
            appOpenAdManager = new AppOpenAdManager(this,
                    SplashScreenActivity.class,
                    getString(appOpenCode),
                    showAtEvery, showOnFirstOpenApp);
        } else {
            appOpenAdManager.updateConfig(this, showOnFirstOpenApp, showAtEvery);
        }
    }

    /**
     * Without a manager the listener is called at once, so the caller still moves on.
     */
    public void showAppOpenAd(Activity activity, AppOpenAdManager.AppOpenAdListener listener) {
        if (appOpenAdManager != null) {
            appOpenAdManager.showAdIfAvailable(activity, listener);
        } else {
            listener.onFinished();
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        LocaleHelper.applyLocale(getBaseContext());
    }

    @Override
    public void onCreate() {
        super.onCreate();
        LocaleHelper.syncSystemLanguage(this);
        AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_NO);
        // This must run before loadAppOpenAd, which reads the remoteConfig field.
        setupRemoteConfig();
        MobileAds.initialize(this, RootApplication::onAdsInitialized);
        loadAppOpenAd();
        initNotificationChannel();
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
        // Clears Glide's in-memory image cache when the system reports low memory.
        Glide.get(this).clearMemory();
    }
}
