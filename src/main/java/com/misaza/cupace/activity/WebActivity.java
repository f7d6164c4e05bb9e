/*
 * Shows a web page passed in the intent extras, with an adaptive banner ad, a progress bar during
 * navigation, and downloads handed off to a browser. onCreate loads the banner, validates the url,
 * sets the title and configures the WebView and its client. It sends downloads to openDownloadUrl,
 * which prefers Chrome and falls back to any app that can view the link.
 */
package com.misaza.cupace.activity;

import android.annotation.SuppressLint;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.webkit.URLUtil;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.RelativeLayout;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.material.progressindicator.LinearProgressIndicator;
import com.misaza.cupace.R;

import java.util.Objects;

import app.helpers.AdHelper;

import config.ReleaseBuildCheck;

public class WebActivity extends AppCompatActivity {

    /**
     * Only url is used. It tries Chrome by package name first and, if Chrome is not installed,
     * sends the same ACTION_VIEW intent to whichever app handles it.
     */
    private void openDownloadUrl(LinearProgressIndicator progress, String url, String userAgent, String contentDisposition, String mimetype, long contentLength) {
        // Progress views are not touched once the activity is finishing.
        if (!isFinishing()) {
            progress.setVisibility(View.GONE);
        }
        // try open with chrome
        try {
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setPackage("com.android.chrome");
            intent.setData(Uri.parse(url));
            startActivity(intent);
        } catch (ActivityNotFoundException ex) {
            // open with other
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setData(Uri.parse(url));
            startActivity(intent);
        }
    }

    private void loadBannerAd() {
        RelativeLayout layout = findViewById(R.id.relativeLayoutAdContent);
        AdView adView = new AdView(this);
        AdSize adSize = AdHelper.Companion.getAdaptiveBannerSize(this);
        // Fails fast with a NullPointerException when no adaptive size is returned.
        Objects.requireNonNull(adSize);
        adView.setAdSize(adSize);
        // Release builds use the web page banner id, and other builds use the tester banner id.
        if (ReleaseBuildCheck.isRelease()) {
            adView.setAdUnitId(getString(R.string.banner_web_page_unit_id));
        } else {
            adView.setAdUnitId(getString(R.string.tester_banner_unit_id));
        }
        // The view is added to the layout before the request, so the loaded ad appears in place.
        layout.addView(adView);
        AdRequest adRequest = new AdRequest.Builder().build();
        adView.loadAd(adRequest);
    }

    @SuppressLint("SetJavaScriptEnabled")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_web);
        loadBannerAd();
        String title = getIntent().getStringExtra("title");
        String url = getIntent().getStringExtra("url");
        // A url that is present but rejected by URLUtil shows a failure toast and closes the
        // activity before the WebView is set up.
        if (url != null && !URLUtil.isValidUrl(url)) {
            Toast.makeText(this, R.string.general_failed_message, Toast.LENGTH_SHORT).show();
            finish();
            return;
        }

        if (getSupportActionBar() != null){
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setTitle(R.string.title_activity_web);
            // The title from the extra replaces the default title only when it is non-empty.
            if (title != null && !title.isEmpty()) {
                getSupportActionBar().setTitle(title);
            }
        }

        WebView webView = findViewById(R.id.webview);
        LinearProgressIndicator progress = findViewById(R.id.progress);
        // JavaScript is enabled, and with the wide viewport and overview mode pages lay out at
        // their viewport width and start zoomed out to fit the screen.
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setLoadWithOverviewMode(true);
        webView.getSettings().setUseWideViewPort(true);
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                // Hides the progress bar once a page has finished loading.
                if (!isFinishing()) {
                    progress.setVisibility(View.GONE);
                }
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                // Shows progress for each navigation; the default return value keeps the load
                // inside this WebView.
                if (!isFinishing()) {
                    progress.setVisibility(View.VISIBLE);
                }

                return super.shouldOverrideUrlLoading(view, request);
            }
        });

        // Downloads are passed to openDownloadUrl together with the progress bar, so it can be
        // hidden.
        webView.setDownloadListener((downloadUrl, userAgent, contentDisposition, mimetype, contentLength) -> {
            openDownloadUrl(progress, downloadUrl, userAgent, contentDisposition, mimetype, contentLength);
        });
        webView.loadUrl(url);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            this.finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
