/*
 * Runs the background-eraser screen. It reads and validates an options parcel from the launching
 * intent, then builds the toolbar, seek bars and tiled background previews, and loads the cut
 * image and an optional mask into an EraserView. The activity listens to that view for mode,
 * history and save events and mirrors them in the UI. Its own slider and click handlers push
 * cursor offset, radius, magic threshold, mode, undo and redo back into the view. Radius slider
 * positions are offsets from radiusBase, which updateModeUi sets per mode, so the two must stay in
 * step. A finished save returns the file path to the caller and may show an interstitial ad.
 */
package com.misaza.lib.bgeraser;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Shader;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DecodeFormat;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.RequestOptions;
import com.bumptech.glide.request.target.CustomTarget;
import com.bumptech.glide.request.transition.Transition;
import com.google.android.gms.ads.AdError;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.interstitial.InterstitialAd;

import eraser.BitmapUtils;
import eraser.EraserColors;
import eraser.EraserDrawables;
import eraser.EraserIds;
import eraser.EraserLayouts;
import eraser.EraserOptions;
import eraser.EraserStrings;

import app.helpers.AdHelper;
import app.helpers.Analytics;
import app.helpers.CrashHandler;
import app.helpers.ElapsedTimer;

import java.io.File;
import java.util.Objects;

/**
 * Activity to hold eraser tool actions and configuration
 */
public class EraserActivity extends AppCompatActivity implements
        SeekBar.OnSeekBarChangeListener,
        View.OnClickListener,
        EraserView.EraserListener {

    /**
     * Mode applied at the end of onCreate; for MAGIC_ERASE the mode UI uses radiusBase 30 and
     * shows the magic options row.
     */
    private final static EraserView.EraseMode defaultMode = EraserView.EraseMode.MAGIC_ERASE;

    /**
     * Last undo count shown; updateUndoCount compares against it to skip redundant UI work, and
     * like any int field it starts at 0.
     */
    private int undoCount;
    /**
     * The same cached value for redo, used by updateRedoCount.
     */
    private int redoCount;
    /**
     * Added to the radius slider's progress to get the real radius; updateModeUi sets it per mode
     * and leaves it unchanged for ZOOM.
     */
    private int radiusBase; // base of cursor radius
    /**
     * Slider maximum for the current mode, so the largest radius is radiusBase + radiusMax, e.g.
     * 30 + 50 = 80 in magic mode.
     */
    private int radiusMax; // maximum of cursor radius

    /**
     * Parcel read from the intent extra "options"; everything after onCreate's validation assumes
     * it is non-null.
     */
    private EraserOptions editorOptions;
    /**
     * Started in onCreate; its seconds are reported with the success, failure and exit events.
     */
    private ElapsedTimer elapsedTimer;
    /**
     * Created only by onSaveStart, so the success branch of onSaveFinished needs onSaveStart to
     * have run first.
     */
    private ElapsedTimer processingTimer;
    /**
     * Pattern bitmaps rendered once from the dark and light drawables; they back both the tiled
     * container backgrounds and the theme preview image.
     */
    private Bitmap darkBitmap;
    private Bitmap lightBitmap;

    /**
     * Latest loaded interstitial, or null when none is ready; only the load listener sets and
     * clears it.
     */
    private InterstitialAd interstitialAd;

    // views
    private EraserView eraserView;
    private TextView modeTitleText;
    private TextView radiusValueText;
    private TextView thresholdValueText;
    private TextView thresholdHintText;
    private TextView undoCountText;
    private TextView redoCountText;
    private ImageView backgroundPreview;
    private ImageView undoIcon;
    private ImageView redoIcon;
    private View backgroundContainer;
    private View magicEraseButton;
    private View manualEraseButton;
    private View repairButton;
    private View zoomButton;
    private View themeButton;
    private View edgeButton;
    private View backButton;
    private View undoButton;
    private View redoButton;
    private View magicOptionsView;
    /**
     * The four mode buttons that updateModeUi resets before highlighting one; each must be a
     * ViewGroup with an ImageView at child 0 and a TextView at child 1, or the casts there fail.
     */
    private View[] allModeButtons;
    private SeekBar cursorOffsetBar;
    private SeekBar cursorRadiusBar;
    private SeekBar magicThresholdBar;

    /**
     * Resolved theme attribute whose resourceId is the unselected button background; it must be
     * resolved before updateModeUi first runs.
     */
    private TypedValue selectableBackground;
    /**
     * LIGHT by default; toggleTheme flips it, and both the container background and the preview
     * follow it.
     */
    private BackgroundTheme theme = BackgroundTheme.LIGHT;

    private BitmapDrawable lightDrawable;
    private BitmapDrawable darkDrawable;
    /**
     * Always built from darkBitmap, so the edge dialog keeps a dark backdrop whatever the current
     * theme is.
     */
    private BitmapDrawable edgeDialogDrawable;

    /**
     * Shared handler for both exit-dialog buttons: positive logs the session length and closes the
     * activity without setting a result, negative only cancels the dialog.
     */
    private void onExitDialogClick(DialogInterface dialog, int which) {
        switch (which) {
            case DialogInterface.BUTTON_POSITIVE: {
                Analytics.logEventWithParams(EraserActivity.this, "bgeraser_goback", new Analytics.EventParams().putLong("elapsed_time", elapsedTimer.getElapsedSeconds()));
                finish();
            }
            break;
            case DialogInterface.BUTTON_NEGATIVE: {
                dialog.cancel();
            }
        }
    }

    /**
     * Cancel action of the edge dialog: closes it without saving anything.
     */
    private static void dismissDialog(Dialog dialog, View view) {
        dialog.dismiss();
    }

    /**
     * Apply action of the edge dialog: closes it, then hands the smoothed bitmap held by the
     * preview to EraserView.saveResult.
     */
    private void applyEdgeBlur(Dialog dialog, SmoothEdgeView edgeView, View view) {
        dialog.dismiss();
        eraserView.saveResult(edgeView.resultBitmap);
    }

    /**
     * Both ad types are optional: each one loads only when its unit id is present in the options.
     */
    private void loadAds() {
        // loading banner ad
        if (editorOptions != null && editorOptions.bannerAdUnitId != null) {
            RelativeLayout adContainer = findViewById(EraserIds.adContainer);
            AdView adView = new AdView(this);
            adView.setAdUnitId(editorOptions.bannerAdUnitId);
            adContainer.addView(adView);

            AdRequest adRequest = new AdRequest.Builder().build();
            // AdHelper computes the adaptive banner size, and requireNonNull throws if it returns
            // null; the size has to be set on the AdView before loadAd is called.
            AdSize adSize = AdHelper.Companion.getAdaptiveBannerSize(this);
            Objects.requireNonNull(adSize);
            adView.setAdSize(adSize);
            adView.loadAd(adRequest);
        }

        // loading interstitial ads
        if (editorOptions != null && editorOptions.interstitialAdUnitId != null) {
            loadInterstitialAd(editorOptions.interstitialAdUnitId);
        }
    }

    /**
     * Loads the cut image into the eraser view; a null uri or a failed load shows a toast and
     * closes the activity, since there is nothing to edit.
     */
    private void loadCutImage(final Uri resultUri) {
        if (resultUri == null) {
            Toast.makeText(EraserActivity.this, getString(EraserStrings.noImageText), Toast.LENGTH_SHORT).show();
            finish();

            return;
        }

        // Both caches are off, so the file behind the uri is decoded afresh each time; fitCenter
        // with override(1000, 1000) fits the bitmap inside a 1000x1000 box keeping its aspect,
        // e.g. 4000x3000 becomes 1000x750. The request uses the application context, so it is not
        // tied to this activity's lifecycle.
        Glide.with(getApplicationContext())
                .asBitmap()
                // Load the cut image using glide
                .load(resultUri)
                .apply(
                        new RequestOptions()
                                .format(DecodeFormat.PREFER_ARGB_8888)
                                .diskCacheStrategy(DiskCacheStrategy.NONE)
                                .skipMemoryCache(true)
                                .fitCenter()
                                .override(1000, 1000)
                )
                .into(new CustomTarget<Bitmap>() {
                    @Override
                    public void onResourceReady(Bitmap resource, Transition<? super Bitmap> transition) {
                        // When invertColors is set, an inverted bitmap from BitmapUtils replaces
                        // the decoded one before setImage; fitImage is passed through as given.
                        eraserView.setImage(
                                (editorOptions.invertColors) ? BitmapUtils.invertColors(resource) : resource,
                                editorOptions.fitImage
                        );


                        // loading mask image
                        if (editorOptions.maskImageUri != null) {
                            // The mask is requested only after the cut image is set, so it reaches
                            // a view that already holds the image.
                            loadMaskImage(editorOptions.maskImageUri);
                        }
                    }

                    @Override
                    public void onLoadCleared(Drawable placeholder) {}

                    @Override
                    public void onLoadFailed(Drawable errorDrawable) {
                        super.onLoadFailed(errorDrawable);
                        CrashHandler.Companion.logError("failed load cut eraserbg image using glide", null);
                        Toast.makeText(EraserActivity.this, getResources().getString(EraserStrings.loadErrorText), Toast.LENGTH_SHORT).show();
                        finish();
                    }
                });
    }

    /**
     * Loads the optional mask with the same decode options as the cut image; unlike the cut image,
     * a null uri or a failure leaves editing running without a mask.
     */
    private void loadMaskImage(final Uri resultUri) {
        if (resultUri == null) {
            return;
        }

        Glide.with(getApplicationContext())
                .asBitmap()
                // Load the mask image using glide
                .load(resultUri)
                .apply(
                        new RequestOptions()
                                .format(DecodeFormat.PREFER_ARGB_8888)
                                .diskCacheStrategy(DiskCacheStrategy.NONE)
                                .skipMemoryCache(true)
                                .fitCenter()
                                .override(1000, 1000)
                )
                .into(new CustomTarget<Bitmap>() {
                    @Override
                    public void onResourceReady(Bitmap resource, Transition<? super Bitmap> transition) {
                        eraserView.setImageMaskBitmap(resource);
                    }

                    @Override
                    public void onLoadCleared(Drawable placeholder) {}

                    @Override
                    public void onLoadFailed(Drawable errorDrawable) {
                        super.onLoadFailed(errorDrawable);
                        CrashHandler.Companion.logError("failed load cut eraserbg mask image using glide", null);
                    }
                });
    }

    /**
     * Loads an interstitial through AdHelper and keeps it in interstitialAd until it is shown or
     * fails; after a dismissal the same unit id is loaded again, so another ad can be ready.
     */
    private void loadInterstitialAd(String adId) {
        AdHelper.InterstitialListener listener = new AdHelper.InterstitialListener() {
            @Override
            public void onAdLoaded(InterstitialAd ad) {
                interstitialAd = ad;
            }

            @Override
            public void onAdFailedToLoad(LoadAdError error) {
                // Clearing on failure keeps showLoadedAd from using an ad that cannot be shown.
                interstitialAd = null;
            }

            @Override
            public void onAdDismissed() {
                interstitialAd = null;
                loadInterstitialAd(adId);
            }

            @Override
            public void onAdFailedToShow(AdError error) {
                interstitialAd = null;
            }

            @Override
            public void onAdShown() {}
        };

        new AdHelper().loadInterstitial(this, adId, listener);
    }

    /**
     * Logs the new theme, then applies the matching tiled drawable to the container; onCreate also
     * calls it once, so the default LIGHT theme is logged as well.
     */
    private void updateBackgroundColor() {
        Analytics.logEventWithParams(this, "bgeraser_change_bgcolor", new Analytics.EventParams().putString("new_value", theme.name()));
        backgroundContainer.setBackground(theme == BackgroundTheme.DARK ? darkDrawable : lightDrawable);
    }

    /**
     * Updates UI according to new eraser mode
     *
     * @param mode current eraser mode used by {@link EraserView}
     */
    private void updateModeUi(EraserView.EraseMode mode) {
        // Hidden first, so only the MAGIC_ERASE case shows the threshold options.
        magicOptionsView.setVisibility(View.GONE);

        View newFocusedButton = null;

        // Set mode title and cursor radius range
        switch (mode) {
            case MAGIC_ERASE: {
                magicOptionsView.setVisibility(View.VISIBLE);

                // Magic erase covers radii 30..80: base 30 plus a slider range of 0..50.
                radiusBase = 30;
                radiusMax = 50;
                modeTitleText.setText(EraserStrings.magicEraseTitle);
                newFocusedButton = findViewById(EraserIds.magicEraseButton);
            }
            break;
            case MANUAL_ERASE: {
                // Manual erase and repair share radii 1..50: base 1 plus a slider range of 0..49.
                radiusBase = 1;
                radiusMax = 49;
                modeTitleText.setText(EraserStrings.manualEraseTitle);
                newFocusedButton = findViewById(EraserIds.manualEraseButton);
            }
            break;
            case REPAIR: {
                radiusBase = 1;
                radiusMax = 49;
                modeTitleText.setText(EraserStrings.repairTitle);
                newFocusedButton = findViewById(EraserIds.repairButton);
            }
            break;
            // ZOOM keeps radiusBase and radiusMax from the previous mode and sets no title.
            case ZOOM: {
                newFocusedButton = findViewById(EraserIds.zoomButton);
            }
        }

        cursorRadiusBar.setMax(radiusMax);
        // The slider shows the view's current radius as an offset from the base, e.g. radius 30 in
        // magic mode gives progress 0; onProgressChanged ignores this change because it is not
        // from the user.
        cursorRadiusBar.setProgress(eraserView.getActiveCursorRadius() - radiusBase);
        radiusValueText.setText(String.valueOf(eraserView.getActiveCursorRadius()));

        // Update background and text-color of buttons
        for (final View button : allModeButtons) {
            // Every mode button gets the unselected look before one is highlighted.
            button.setBackground(ContextCompat.getDrawable(this, selectableBackground.resourceId));

            ImageView buttonIcon = (ImageView) ((ViewGroup) button).getChildAt(0);
            buttonIcon.setColorFilter(
                    ContextCompat.getColor(this, EraserColors.defaultTint)
            );

            TextView buttonText = (TextView) ((ViewGroup) button).getChildAt(1);
            buttonText.setTextColor(
                    ContextCompat.getColor(this, EraserColors.defaultTint)
            );
        }

        // Stays null for any mode not handled in the switch, and then no button is highlighted.
        if (newFocusedButton != null) {
            newFocusedButton.setBackgroundColor(
                    ContextCompat.getColor(this, EraserColors.selectedBackground)
            );

            ImageView buttonIcon = (ImageView) ((ViewGroup) newFocusedButton).getChildAt(0);
            buttonIcon.setColorFilter(
                    ContextCompat.getColor(this, EraserColors.selectedTint)
            );

            TextView buttonText = (TextView) ((ViewGroup) newFocusedButton).getChildAt(1);
            buttonText.setTextColor(
                    ContextCompat.getColor(this, EraserColors.selectedTint)
            );
        }
    }

    /**
     * Dialog to confirm Exiting the activity and abandon any changes
     */
    private void confirmExit() {
        // One listener serves both buttons; onExitDialogClick branches on which button was
        // pressed.
        DialogInterface.OnClickListener clickListener = this::onExitDialogClick;

        // setCancelable(true) applies to the dialog returned by show(), so the back key can close
        // it as well.
        new AlertDialog.Builder(this)
                .setMessage(getString(EraserStrings.exitTitle))
                .setPositiveButton(getString(EraserStrings.exitConfirmText), clickListener)
                .setNegativeButton(getString(EraserStrings.exitCancelText), clickListener)
                .show()
                .setCancelable(true);
    }

    /**
     * Show ad if one is loaded
     */
    private void showLoadedAd() {
        // Show ad if one is loaded
        if (interstitialAd != null) {
            interstitialAd.show(this);
        }
    }

    /**
     * Dialog to adjust the smoothing of the cut edges
     */
    private void showEdgeDialog() {
        // Builds the edge-smoothing dialog: the preview gets the view's current source bitmap and
        // erase mask, and the slider drives its blur radius live.
        final Dialog dialog = new Dialog(this);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(EraserLayouts.edgeDialogLayout);

        final SmoothEdgeView edgeView = dialog.findViewById(EraserIds.edgeDialogPreview);
        SeekBar edgeRadiusBar = dialog.findViewById(EraserIds.edgeBlurBar);
        Button applyButton = dialog.findViewById(EraserIds.edgeApplyButton);
        Button cancelButton = dialog.findViewById(EraserIds.edgeCancelButton);
        View dialogView = dialog.findViewById(EraserIds.edgeDialogContainer);

        edgeRadiusBar.setOnSeekBarChangeListener(
                new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        // Runs for programmatic changes too, since fromUser is not checked, so the
                        // initial setProgress(3) below also sets the preview's radius.
                        edgeView.setEdgeBlurRadius(progress);
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {}

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {}
                }
        );

        cancelButton.setOnClickListener(v -> dismissDialog(dialog, v));
        applyButton.setOnClickListener(v -> applyEdgeBlur(dialog, edgeView, v));
        // Tiled dark backdrop; on API 21 and later the container also clips its children to its
        // outline.
        dialogView.setBackground(edgeDialogDrawable);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            dialogView.setClipToOutline(true);
        }

        // Load image and mask into edge dialog
        edgeView.setImageAndMask(eraserView.sourceBitmap, eraserView.eraseMask);

        // Progress 3 is set while SeekBar still has its default maximum of 100, so it is in range
        // before the maximum drops to 20; the blur radius then spans 0..20.
        edgeRadiusBar.setProgress(3);
        edgeRadiusBar.setMax(20);

        // Show at full width and 70% of the screen height
        dialog.show();
        DisplayMetrics metric = getResources().getDisplayMetrics();

        if (dialog.getWindow() != null) {
            // Sized after show(): full screen width and 70% of the height, e.g. a 1080x2400
            // display gives a 1080x1680 window.
            dialog.getWindow().setLayout(
                    metric.widthPixels,
                    (int) (metric.heightPixels * 0.7f)
            );
        }
    }

    /**
     * Toggles bitmap background theme between dark and light
     *
     * @return new bitmap to set
     */
    private Bitmap toggleTheme() {
        // Flips the theme, updates the container, and returns the bitmap for the new theme so the
        // caller can set the preview image.
        theme = (theme == BackgroundTheme.DARK) ? BackgroundTheme.LIGHT : BackgroundTheme.DARK;
        updateBackgroundColor();
        return (theme == BackgroundTheme.DARK) ? darkBitmap : lightBitmap;
    }

    /**
     * Update redo button UI
     *
     * @param currentCount current count of redo actions
     */
    private void updateRedoCount(int currentCount) {
        // Skips all UI work when the count has not changed.
        if (redoCount == currentCount) return;

        redoCount = currentCount;

        // Zero or negative means nothing to redo: the button is disabled, the icon and text are
        // greyed and the empty label is shown.
        if (currentCount <= 0) {
            redoButton.setEnabled(false);
            redoIcon.setColorFilter(
                    ContextCompat.getColor(this, EraserColors.disabledTint)
            );
            redoCountText.setTextColor(
                    ContextCompat.getColor(this, EraserColors.disabledTint)
            );

            redoCountText.setText(EraserStrings.redoEmptyText);
        } else {
            redoButton.setEnabled(true);
            redoIcon.setColorFilter(
                    ContextCompat.getColor(this, EraserColors.defaultTint)
            );
            redoCountText.setTextColor(
                    ContextCompat.getColor(this, EraserColors.defaultTint)
            );

            redoCountText.setText(String.valueOf(currentCount));
        }
    }

    /**
     * Update undo button UI
     *
     * @param currentCount current count of undo actions
     */
    private void updateUndoCount(int currentCount) {
        // Skips all UI work when the count has not changed.
        if (undoCount == currentCount) return;

        undoCount = currentCount;

        // Zero or negative means nothing to undo, giving the same disabled state as for redo.
        if (currentCount <= 0) {
            undoButton.setEnabled(false);
            undoIcon.setColorFilter(
                    ContextCompat.getColor(this, EraserColors.disabledTint)
            );
            undoCountText.setTextColor(
                    ContextCompat.getColor(this, EraserColors.disabledTint)
            );

            undoCountText.setText(EraserStrings.undoEmptyText);
        } else {
            undoButton.setEnabled(true);
            undoIcon.setColorFilter(
                    ContextCompat.getColor(this, EraserColors.defaultTint)
            );
            undoCountText.setTextColor(
                    ContextCompat.getColor(this, EraserColors.defaultTint)
            );

            undoCountText.setText(String.valueOf(currentCount));
        }
    }

    /**
     * Starts timing the save processing
     */
    @Override
    public void onSaveStart() {
        // Starts the processing timer that onSaveFinished reads on success.
        processingTimer = new ElapsedTimer();
    }

    /**
     * Hooking the back button on action bar to {@link #onBackPressed()}
     *
     * @return true
     */
    @Override
    public boolean onSupportNavigateUp() {
        // Treats the toolbar up action like back, so it also asks for confirmation; returning true
        // marks it as handled.
        onBackPressed();

        return true;
    }

    /**
     * Hooking back pressed key to the exit confirmation dialog
     */
    @Override
    public void onBackPressed() {
        // Replaces the default finish with the exit confirmation dialog; the activity closes only
        // through that dialog's positive button.
        confirmExit();
    }

    @Override
    public void onClick(View clickedView) {
        // Dispatches by view id. The mode buttons only change the view's mode; this handler does
        // not touch the mode UI, which updateModeUi refreshes from onModeChanged.
        int id = clickedView.getId();

        if (id == EraserIds.magicEraseButton) {
            eraserView.setEraseMode(EraserView.EraseMode.MAGIC_ERASE, true);
        } else if (id == EraserIds.manualEraseButton) {
            eraserView.setEraseMode(EraserView.EraseMode.MANUAL_ERASE, true);
        } else if (id == EraserIds.repairButton) {
            eraserView.setEraseMode(EraserView.EraseMode.REPAIR, true);
        } else if (id == EraserIds.zoomButton) {
            eraserView.setEraseMode(EraserView.EraseMode.ZOOM, true);
        } else if (id == EraserIds.edgeButton) {
            showEdgeDialog();
        } else if (id == EraserIds.themeButton) {
            // The preview image takes the bitmap of the theme just switched to.
            backgroundPreview.setImageBitmap(toggleTheme());
        } else if (id == EraserIds.undoButton) {
            // Undo and redo counts reach the buttons through onHistoryChanged, not here.
            eraserView.undo();
        } else if (id == EraserIds.redoButton) {
            eraserView.redo();
        } else if (id == EraserIds.backButton) {
            onBackPressed();
        }
    }

    /**
     * Order matters here: the options are validated before anything reads them, views and slider
     * defaults are set up before the mode is applied, and the cut image is requested last.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(EraserLayouts.eraserLayout);

        // requireNonNull throws when the theme has no action bar, and the catch lets that case
        // continue.
        try {
            Objects.requireNonNull(getSupportActionBar()).hide();
        } catch (NullPointerException ignore) {}

        elapsedTimer = new ElapsedTimer();
        Analytics.logEvent(this, "bgeraser_begin");

        // initialize editor options
        editorOptions = getIntent().getParcelableExtra("options");

        // A missing extra shows up as a NullPointerException from requireNonNull, and a failed
        // check as an IllegalArgumentException. Both paths log, toast and finish, and the return
        // stops the rest of setup.
        try {
            Objects.requireNonNull(editorOptions).validate();
        } catch (NullPointerException e) {
            Analytics.logEventWithParams(
                    this, "bgeraser_failed",
                    new Analytics.EventParams()
                            .putLong("elapsed_time", elapsedTimer.getElapsedSeconds())
                            .putString("reason", "failed_init_option_null")
            );

            // show a toast text, "maybe something went wrong"
            CrashHandler.Companion.logError("failed options is null", null);
            Toast.makeText(this, EraserStrings.loadErrorText, Toast.LENGTH_SHORT).show();
            finish();
            return;
        } catch (IllegalArgumentException e) {
            Analytics.logEventWithParams(this, "bgeraser_failed", new Analytics.EventParams().putLong("elapsed_time", elapsedTimer.getElapsedSeconds()).putString("reason", "failed_init_option_validation"));

            // log exception to others
            CrashHandler.Companion.logError("failed to pass options validation", e);
            Toast.makeText(this, EraserStrings.loadErrorText, Toast.LENGTH_SHORT).show();
            finish();
            return;
        }

        // Ads load only after validation, since loadAds reads the unit ids from editorOptions.
        loadAds();

        // assigning eraser view
        eraserView = findViewById(EraserIds.eraserView);
        eraserView.setOnEventListener(this);
        // The options' save directory, as a string, and the file prefix are passed to the view as
        // its save location.
        eraserView.setSavePath(
                editorOptions.saveDir.toString(),
                editorOptions.filePrefix
        );

        // initializing views
        backgroundContainer = findViewById(EraserIds.backgroundContainer);
        cursorOffsetBar = findViewById(EraserIds.cursorOffsetBar);
        cursorRadiusBar = findViewById(EraserIds.cursorRadiusBar);
        magicThresholdBar = findViewById(EraserIds.magicThresholdBar);

        // setting up seekbar and theirs max
        cursorOffsetBar.setMax(300);
        // Initial slider ranges: offset 0..300, radius 0..49 (updateModeUi replaces this maximum
        // per mode), and threshold 0..45, which onProgressChanged maps to 5..50.
        cursorRadiusBar.setMax(49);
        magicThresholdBar.setMax(45);

        cursorOffsetBar.setProgress(300);
        cursorRadiusBar.setProgress(30);
        magicThresholdBar.setProgress(30);

        // Hint shown while the threshold is being changed
        thresholdHintText = findViewById(EraserIds.thresholdHintText);

        // Visible when only mode is Magic-Erase
        magicOptionsView = findViewById(EraserIds.magicOptionsView);

        // setting default values to tool
        eraserView.setCursorOffset(300);
        // The view gets matching starting values: offset 300, radius 30 and threshold 30.
        eraserView.setCursorRadius(30);
        eraserView.setMagicThreshold(30);
        // Listeners are attached after the initial setProgress calls, and onProgressChanged
        // ignores non-user changes anyway.
        cursorOffsetBar.setOnSeekBarChangeListener(this);
        cursorRadiusBar.setOnSeekBarChangeListener(this);
        magicThresholdBar.setOnSeekBarChangeListener(this);

        // title of the current eraser mode
        modeTitleText = findViewById(EraserIds.modeTitleText);
        radiusValueText = findViewById(EraserIds.radiusValueText);
        radiusValueText.setText(String.valueOf(30));
        thresholdValueText = findViewById(EraserIds.thresholdValueText);
        thresholdValueText.setText(String.valueOf(30));

        // Undo & Redo count text
        undoCountText = findViewById(EraserIds.undoCountText);
        redoCountText = findViewById(EraserIds.redoCountText);

        // Undo & Redo icons
        undoIcon = findViewById(EraserIds.undoIcon);
        redoIcon = findViewById(EraserIds.redoIcon);

        // re-creating background bitmaps from the drawables
        darkBitmap = BitmapUtils.drawableToBitmap(ContextCompat.getDrawable(this, EraserDrawables.darkPattern));
        lightBitmap = BitmapUtils.drawableToBitmap(ContextCompat.getDrawable(this, EraserDrawables.lightPattern));

        // REPEAT on both axes tiles the small pattern across the whole container instead of
        // stretching it.
        lightDrawable = new BitmapDrawable(getResources(), lightBitmap);
        lightDrawable.setTileModeXY(Shader.TileMode.REPEAT, Shader.TileMode.REPEAT);

        darkDrawable = new BitmapDrawable(getResources(), darkBitmap);
        darkDrawable.setTileModeXY(Shader.TileMode.REPEAT, Shader.TileMode.REPEAT);

        edgeDialogDrawable = new BitmapDrawable(getResources(), darkBitmap);
        edgeDialogDrawable.setTileModeXY(Shader.TileMode.REPEAT, Shader.TileMode.REPEAT);

        // setting default background to view
        updateBackgroundColor();

        // setting default bitmap to preview
        backgroundPreview = findViewById(EraserIds.backgroundPreview);
        // The preview starts on the bitmap that matches the default theme.
        backgroundPreview.setImageBitmap(
                (theme == BackgroundTheme.DARK) ? darkBitmap : lightBitmap
        );

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            backgroundPreview.setClipToOutline(true);
        }

        selectableBackground = new TypedValue();
        // Resolves the platform selectableItemBackground, so updateModeUi can restore each
        // unselected button's touch-feedback background from its resourceId.
        getTheme().resolveAttribute(android.R.attr.selectableItemBackground, selectableBackground, true);

        // mode buttons
        magicEraseButton = findViewById(EraserIds.magicEraseButton);
        manualEraseButton = findViewById(EraserIds.manualEraseButton);
        repairButton = findViewById(EraserIds.repairButton);
        zoomButton = findViewById(EraserIds.zoomButton);
        themeButton = findViewById(EraserIds.themeButton);
        edgeButton = findViewById(EraserIds.edgeButton);
        backButton = findViewById(EraserIds.backButton);
        undoButton = findViewById(EraserIds.undoButton);
        redoButton = findViewById(EraserIds.redoButton);

        // setting up on click.
        magicEraseButton.setOnClickListener(this);
        manualEraseButton.setOnClickListener(this);
        repairButton.setOnClickListener(this);
        zoomButton.setOnClickListener(this);
        themeButton.setOnClickListener(this);
        edgeButton.setOnClickListener(this);
        backButton.setOnClickListener(this);
        undoButton.setOnClickListener(this);
        redoButton.setOnClickListener(this);

        // Must be assigned before setEraseMode below, because updateModeUi loops over it when the
        // mode change is reported.
        allModeButtons = new View[]{magicEraseButton, manualEraseButton, repairButton, zoomButton};

        // Applies the default mode; every view that updateModeUi touches has been found by this
        // point.
        eraserView.setEraseMode(defaultMode, true);

        // updating default value
        updateUndoCount(-1);
        // Both cached counters start at 0, so passing -1 instead of 0 gets past the
        // unchanged-value early return; each update then takes the <= 0 branch and shows the
        // disabled, empty state.
        updateRedoCount(-1);

        // loading cutted image
        loadCutImage(editorOptions.cutImageUri);
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        // Only user drags are forwarded; otherwise the setProgress calls from updateModeUi would
        // push values back into the view.
        if (!fromUser) return;

        int id = seekBar.getId();

        if (id == EraserIds.cursorOffsetBar) {
            eraserView.setCursorOffset(progress);
        } else if (id == EraserIds.cursorRadiusBar) {
            // The slider position is an offset: in manual mode progress 9 gives radius 10, while
            // in magic mode the same 9 gives radius 39.
            int cursorRadius = progress + radiusBase;
            eraserView.setCursorRadius(cursorRadius);
            radiusValueText.setText(String.valueOf(cursorRadius));
        } else if (id == EraserIds.magicThresholdBar) {
            // The threshold is progress plus 5, so the slider's 0..45 covers thresholds 5..50.
            int threshold = progress + 5;
            eraserView.setMagicThreshold(threshold);
            thresholdValueText.setText(String.valueOf(threshold));
            // The hint formats the same threshold into a localized string and is visible only
            // while the slider is dragged.
            thresholdHintText.setText(String.format(getString(EraserStrings.thresholdHintFormat), threshold));
        }
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
        // The hint appears only while the threshold slider is being dragged.
        if (seekBar.getId() == EraserIds.magicThresholdBar) {
            thresholdHintText.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
        if (seekBar.getId() == EraserIds.magicThresholdBar) {
            thresholdHintText.setVisibility(View.GONE);
        }

        // One analytics event per slider when a drag ends, rather than one per progress step.
        int id = seekBar.getId();

        if (id == EraserIds.cursorOffsetBar) {
            Analytics.logEvent(this, "bgeraser_change_cursor_offset");
        } else if (id == EraserIds.cursorRadiusBar) {
            Analytics.logEvent(this, "bgeraser_change_cursor_radius");
        } else if (id == EraserIds.magicThresholdBar) {
            Analytics.logEvent(this, "bgeraser_change_magic_threshold");
        }
    }

    /**
     * Listener to get notified every time a eraser tool edit is done
     * <p>
     * If eraser history is empty, undo and redo buttons are disabled
     *
     * @param undoCount number of undo actions available
     * @param redoCount number of redo actions available
     */
    @Override
    public void onHistoryChanged(int undoCount, int redoCount) {
        // Forwarded to the cached-count updaters, which ignore values that have not changed.
        updateUndoCount(undoCount);
        updateRedoCount(redoCount);
    }


    /**
     * Listener to get notified every time eraser tool mode changed.
     *
     * @param mode current eraser mode used by {@link EraserView}
     */
    @Override
    public void onModeChanged(EraserView.EraseMode mode) {
        // Sole caller of updateModeUi, so the mode UI shows what the view reports rather than
        // which button was tapped.
        updateModeUi(mode);
    }

    /**
     * Listener to get notified on erase complete (done or failed)
     * resulting to either a file to resolve back to caller
     *
     * @param savedAtFile null on failed
     */
    @Override
    public void onSaveFinished(File savedAtFile) {
        // A non-null file means the save succeeded, and its path goes back to the caller in the
        // "filePath" extra.
        if (savedAtFile != null) {
            Analytics.logEventWithParams(
                    this, "bgeraser_success",
                    new Analytics.EventParams()
                            .putLong("elapsed_time", elapsedTimer.getElapsedSeconds())
                            .putLong("processing_time_millis", processingTimer.getElapsedSeconds())
            );

            // Intent back result
            finishWithResult(
                    RESULT_OK,
                    new Intent().putExtra("filePath", savedAtFile.toString())
            );

            // If an interstitial has loaded, it is shown on this activity after the finish has
            // been requested.
            showLoadedAd();
        } else {
            // Failure is returned as RESULT_OK with no data intent, so a caller can tell it apart
            // only by the missing "filePath" extra.
            Analytics.logEventWithParams(this, "bgeraser_failed", new Analytics.EventParams().putLong("elapsed_time", elapsedTimer.getElapsedSeconds()).putString("reason", "failed_save"));

            // Did something went wrong ?
            finishWithResult(RESULT_OK, null);
            finish();
        }

    }

    /**
     * Sets the result and finishes in one call.
     */
    public void finishWithResult(int resultCode, Intent data) {
        setResult(resultCode, data);
        finish();
    }

    /**
     * The background shown behind the erased image; toggleTheme switches between these two values.
     */
    enum BackgroundTheme {
        LIGHT,
        DARK
    }
}
