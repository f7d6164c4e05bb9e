package com.misaza.cupace.activity;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Base64;

import androidx.appcompat.app.AppCompatActivity;

import com.misaza.cupace.R;

import java.nio.charset.StandardCharsets;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import app.helpers.Analytics;
import app.util.ConsentHelper;

public class SplashScreenActivity extends AppCompatActivity {


    /**
     * A single background thread used only for the startup delay, so the main thread is not
     * blocked.
     */
    ExecutorService executor = Executors.newSingleThreadExecutor();
    Handler mainHandler = new Handler(Looper.getMainLooper());

    /**
     * openMainActivity runs as the listener, either after the ad or at once when no ad manager
     * exists.
     */
    private void showAdThenProceed() {
        ((RootApplication) getApplication())
                .showAppOpenAd(SplashScreenActivity.this,
                        this::openMainActivity);
    }

    /**
     * Runs on the executor and then posts to the main thread, where the ad and the next activity
     * are shown. If shutdownNow interrupts the sleep, it ends early and nothing is posted.
     */
    private void waitAndProceed() {
        try {
            Thread.sleep(1800);
        } catch (InterruptedException e) {
            return;
        }
        mainHandler.post(this::showAdThenProceed);
    }

    private void openMainActivity() {
        startActivity(new Intent(this, MainActivity.class));
        finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_splash_screen);

        Analytics.logEvent(this, "splashscreen_begin");

        String decodedValue = new String(Base64.decode("Y29tLnBpY21heC5jdXBhY2U=", Base64.DEFAULT), StandardCharsets.UTF_8);
        // Unless the decoded constant equals the running package name, the splash finishes without
        // going on.
        if (!decodedValue.equals(getApplicationContext().getPackageName())) {
            finish();
            return;
        }

        ConsentHelper.updateConsentInfo(this);

        executor.execute(this::waitAndProceed);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // shutdownNow interrupts the task if it is still sleeping; a post not yet run is dropped.
        if (executor != null && !executor.isShutdown()) executor.shutdownNow();
        mainHandler.removeCallbacksAndMessages(null);
        Analytics.logEvent(this, "splashscreen_done");
    }

    @Override
    protected void onResume() {
        super.onResume();
        Analytics.logResume(this);
    }
}
