/*
 * Drives the settings screen and the web help page under Robolectric, checking titles, preference
 * summaries, the intents that tapped rows start, language switching across recreation and a fresh
 * launch, and the web page's progress, banner and bad-address handling. openSettings and tap both
 * idle the main looper, so fragment commits, click handlers and activity starts have run before
 * results are read. tap then takes the next started intent from the activity's shadow.
 */
package com.misaza.cupace.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;
import android.preference.PreferenceScreen;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.google.android.gms.ads.AdView;
import com.misaza.cupace.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import app.util.DeviceInfo;

/** The settings screen and the help page, used as a user would. */
@RunWith(RobolectricTestRunner.class)
public class SettingsAndHelpTest {

    private static PreferenceFragment openSettings(SettingsActivity activity) {
        // Idling first lets the pending fragment transaction run, so the fragment placed in
        // android.R.id.content is there to be found.
        ShadowLooper.idleMainLooper();
        return (PreferenceFragment) activity.getFragmentManager().findFragmentById(android.R.id.content);
    }

    /** Taps the preference row with this key and returns the intent it started, if any. */
    private static Intent tap(PreferenceFragment fragment, String key) {
        PreferenceScreen screen = fragment.getPreferenceScreen();
        // The root adapter lists the rows in display order; the position whose item is the keyed
        // preference is passed to onItemClick, which is how a row tap reaches the preference.
        for (int i = 0; i < screen.getRootAdapter().getCount(); i++) {
            if (screen.getRootAdapter().getItem(i) == fragment.findPreference(key)) {
                // A key that matches no row clicks nothing, and the method then returns whatever
                // start is still queued, or null if there is none.
                screen.onItemClick(null, null, i, 0);
            }
        }
        ShadowLooper.idleMainLooper();
        // getNextStartedActivity removes the intent it returns, so each tap reads its own start as
        // long as earlier starts were taken off the queue.
        return shadowOf(fragment.getActivity()).getNextStartedActivity();
    }

    @Test
    public void settingsShowEveryKeyAndEachRowDoesItsJob() {
        SettingsActivity activity = Robolectric.setupActivity(SettingsActivity.class);
        PreferenceFragment fragment = openSettings(activity);
        assertEquals("Settings", activity.getSupportActionBar().getTitle());
        for (String key : new String[]{"app_language", "show_glass_cut", "ask_before_leave"}) {
            assertTrue(key, fragment.findPreference(key) != null);
        }
        assertEquals("System default", fragment.findPreference("app_language").getSummary());
        assertEquals("Quality : 90%", fragment.findPreference("image_quality").getSummary().toString());
        assertEquals("Version 1.5.0", fragment.findPreference("pref_version").getSummary());

        assertEquals("market://details?id=com.misaza.cupace", tap(fragment, "rate_app").getDataString());
        // These rows wrap their mail intent inside EXTRA_INTENT, so the inner intent is unwrapped
        // before its address and text are checked.
        Intent localization = tap(fragment, "pref_localization").getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("support@example.com", localization.getData().getSchemeSpecificPart());
        // The message text must end with the device locale tag, which is en_US in this run.
        assertTrue(localization.getStringExtra(Intent.EXTRA_TEXT).endsWith("en_US"));
        Intent feedback = tap(fragment, "send_feedback").getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SENDTO, feedback.getAction());
        assertEquals("Cupace 1.5.0 feedback", feedback.getStringExtra(Intent.EXTRA_SUBJECT));
        Intent instagram = tap(fragment, "follow_instagram");
        assertEquals("com.instagram.android", instagram.getPackage());
    }

    @Test
    public void choosingALanguageChangesTheAppAtOnceAndAfterARestart() {
        ActivityController<SettingsActivity> controller = Robolectric.buildActivity(SettingsActivity.class).setup();
        tap(openSettings(controller.get()), "app_language");
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(2); // Español
        ShadowLooper.idleMainLooper();

        // The title and summary are read after idling without a new launch, so the switch has to
        // take effect in the running screen.
        SettingsActivity recreated = controller.get();
        assertEquals("Ajustes", recreated.getSupportActionBar().getTitle());
        assertEquals("Español", openSettings(recreated).findPreference("app_language").getSummary());
        assertEquals("es", PreferenceManager.getDefaultSharedPreferences(recreated).getString("app_language", ""));

        // A fresh launch can only get Spanish from the stored "es" value checked above, so this
        // proves the choice survives a restart.
        SettingsActivity restarted = Robolectric.setupActivity(SettingsActivity.class);
        assertEquals("Ajustes", restarted.getSupportActionBar().getTitle());
    }

    @Test
    public void helpPageShowsThePageItsProgressAndItsBannerPlace() throws Exception {
        Activity host = Robolectric.setupActivity(SettingsActivity.class);
        // openWebPage only queues a start; its intent is read from the host's shadow and passed to
        // buildActivity, since Robolectric does not launch started activities itself.
        DeviceInfo.openWebPage(host, "Help", "file:///android_asset/help.html");
        WebActivity web = Robolectric.buildActivity(WebActivity.class,
                shadowOf(host).getNextStartedActivity()).setup().get();

        assertEquals("Help", web.getSupportActionBar().getTitle());
        WebView webView = web.findViewById(R.id.webview);
        assertEquals("file:///android_asset/help.html", shadowOf(webView).getLastLoadedUrl());
        // The first byte of the asset must be above zero, so an empty asset fails, and a missing
        // one throws out of the test.
        assertTrue(web.getAssets().open("help.html").read() > 0);
        assertTrue(((ViewGroup) web.findViewById(R.id.relativeLayoutAdContent)).getChildAt(0) instanceof AdView);
        View progress = web.findViewById(R.id.progress);
        assertEquals(View.VISIBLE, progress.getVisibility());
        // The page-finished callback is fired by hand, because the test WebView loads nothing; the
        // progress view must go from VISIBLE to GONE on it.
        shadowOf(webView).getWebViewClient().onPageFinished(webView, "file:///android_asset/help.html");
        assertEquals(View.GONE, progress.getVisibility());
    }

    @Test
    public void invalidAddressGivesAToastAndCloses() {
        Activity host = Robolectric.setupActivity(SettingsActivity.class);
        // openWebPage still starts WebActivity with this string, so rejecting the address is left
        // to WebActivity.
        DeviceInfo.openWebPage(host, "Help", "not an address");
        WebActivity web = Robolectric.buildActivity(WebActivity.class,
                shadowOf(host).getNextStartedActivity()).setup().get();

        assertEquals("Something went wrong. Please try again.", ShadowToast.getTextOfLatestToast());
        assertTrue(web.isFinishing());
        // A null last URL shows that the activity closed without giving the bad address to the
        // WebView.
        assertNull(shadowOf((WebView) web.findViewById(R.id.webview)).getLastLoadedUrl());
    }
}
