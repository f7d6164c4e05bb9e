/*
 * Launches a cropping activity configured through a fluent builder and turns its outcome into a
 * callback. with() creates a Builder, and each setter writes into that builder's single
 * ImageCropperHubOptions. setResultCallback registers a launcher with the activity. start or
 * startWithSource then puts the options into an intent for CropperHubActivity and launches it.
 * setResultCallback must run before either start method, because they dereference the launcher.
 * The returned ActivityResult is mapped to a file, a crop type and a CropResult.
 */
package com.misaza.lib.cropperhub;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.app.AppCompatActivity;

import java.io.File;

import app.facecut.AutoFaceCutOptions;

public class ImageCropperHub {

    /**
     * SUCCESS means RESULT_OK arrived with a data intent. FAILED means RESULT_OK arrived with no
     * data. CANCELED covers every other result code.
     */
    public static enum CropResult {
        SUCCESS,
        FAILED,
        CANCELED
    }

    public interface ResultCallback {
        /**
         * For FAILED and CANCELED the file is null and the type is 0. For SUCCESS the type falls
         * back to 3 when the extra is absent.
         */
        void onResult(File resultImageFile, int cropImageType, CropResult cropResult);
    }

    public static Builder with(AppCompatActivity activity) {
        return new Builder(activity);
    }

    /**
     * Every setter mutates the same options object, so values build up across calls until the
     * intent is created.
     */
    public static class Builder {
        private final AppCompatActivity activity;
        private final ImageCropperHubOptions options;
        /**
         * Stays null until setResultCallback runs; start and startWithSource call launch on it
         * directly.
         */
        private ActivityResultLauncher<Intent> launcher;

        public Builder(AppCompatActivity activity) {
            this.activity = activity;
            this.options = new ImageCropperHubOptions();
        }

        public Builder setCustomSharedPreferenceTutorialKey(String customSharedPreferenceTutorialKey) {
            this.options.mCustomSharedPreferenceTutorialKey = customSharedPreferenceTutorialKey;
            return this;
        }

        public Builder setCropperHubBannerUnitId(String cropperHubBannerUnitId) {
            this.options.mCropperHubBannerUnitId = cropperHubBannerUnitId;
            return this;
        }

        public Builder hideCropTypeOptions() {
            this.options.mHideCropTypeOptions = true;
            return this;
        }

        public Builder hideCropShapeOptions() {
            this.options.mHideCropShapeOptions = true;
            return this;
        }

        public Builder hideSkipCropButton() {
            this.options.mHideSkipCropButton = true;
            return this;
        }

        public Builder hideCropButton() {
            this.options.mHideCropButton = true;
            return this;
        }

        public Builder enableAutoBgEraser() {
            this.options.mEnableAutoBgEraser = true;
            return this;
        }

        /**
         * Does not touch mSource, so it carries whatever an earlier startWithSource stored, or
         * null.
         */
        public void start() {
            launcher.launch(createIntent(this.activity));
        }

        /**
         * The source is written into the shared options, so a later start() on this builder also
         * sends it.
         */
        public void startWithSource(Uri source) {
            this.options.mSource = source;
            launcher.launch(createIntent(this.activity));
        }

        public Builder enableCaldaVel() {
            this.options.mEnableCaldaVel = true;
            return this;
        }

        public Builder enableAutoFaceCrop() {
            this.options.mEnableAutoFaceCrop = true;
            return this;
        }

        public Builder setAutoFaceCutOptions(AutoFaceCutOptions autoFaceCutOptions) {
            this.options.mAutoFaceCutOptions = autoFaceCutOptions;
            return this;
        }

        public Builder enableBgEraser() {
            this.options.mEnableBgEraser = true;
            return this;
        }

        public Builder setBgEraserUnitIds(String bannerUnitId, String interstitialUnitId) {
            this.options.mBgEraserBannerUnitId = bannerUnitId;
            this.options.mBgEraserInterstitialUnitId = interstitialUnitId;
            return this;
        }

        public Builder setBgEraserDestPath(File bgEraserDestPath) {
            // A null argument is ignored and the earlier value is kept.
            if (bgEraserDestPath != null) options.mBgEraserDestPath = bgEraserDestPath;
            return this;
        }

        public Builder setBgEraserDestPrefixName(String bgEraserDestPrefixName) {
            // Null or empty names are ignored, so the earlier prefix stays.
            if (bgEraserDestPrefixName != null && !bgEraserDestPrefixName.isEmpty())
                options.mBgEraserDestPrefixName = bgEraserDestPrefixName;
            return this;
        }

        public Builder setCaldaVelDestPath(File caldaVelDestPath) {
            // A null argument is ignored and the earlier value is kept.
            if (caldaVelDestPath != null) options.mCaldaVelDestPath = caldaVelDestPath;
            return this;
        }

        public Builder setCaldaVelDestPrefixName(String caldaVelDestPrefixName) {
            // Null or empty names are ignored, so the earlier prefix stays.
            if (caldaVelDestPrefixName != null && !caldaVelDestPrefixName.isEmpty())
                options.mCaldaVelDestPrefixName = caldaVelDestPrefixName;
            return this;
        }

        public Builder setCropperOutputSize(int width, int height) {
            // Both dimensions must be nonzero for either to apply. For example, (1080, 0) leaves
            // the earlier width and height unchanged, while negative values pass the check.
            if (width != 0 && height != 0) {
                options.mCropperOutputWidth = width;
                options.mCropperOutputHeight = height;
            }
            return this;
        }

        public Builder setCaldaVelUnitIds(String bannerUnitId, String interstitialUnitId, String bannerPlacement) {
            this.options.mCaldaVelBannerUnitId = bannerUnitId;
            this.options.mCaldaVelInterstitialUnitId = interstitialUnitId;
            this.options.mCaldaVelBannerPlacement = bannerPlacement;
            return this;
        }

        /**
         * AndroidX only allows registerForActivityResult before the activity reaches STARTED, so
         * the builder must be set up early in the lifecycle. Calling this again registers another
         * launcher and replaces the reference.
         */
        public Builder setResultCallback(final ResultCallback resultCallback) {
            this.launcher = this.activity.registerForActivityResult(
                    new ActivityResultContracts.StartActivityForResult(),
                    result -> handleActivityResult(resultCallback, result)
            );
            return this;
        }

        private Intent createIntent(Context context) {
            Intent intent = new Intent();
            intent.setClass(context, CropperHubActivity.class);
            // The options travel as a Parcelable extra under the key "options", which the
            // receiving activity must read back with the same key.
            intent.putExtra("options", options);
            return intent;
        }

        private static void handleActivityResult(
                ResultCallback resultCallback,
                ActivityResult result
        ) {
            // Only RESULT_OK can produce SUCCESS or FAILED. Any other code, including user
            // back-out, reports CANCELED.
            if (result.getResultCode() == Activity.RESULT_OK) {
                if (result.getData() == null) {
                    resultCallback.onResult(null, 0, CropResult.FAILED);
                } else {
                    // If the activity sets no type extra, the callback receives 3.
                    int cropImageType = result.getData().getIntExtra(
                            "RESULT_CROP_IMAGE_TYPE",
                            3
                    );
                    // If this extra is absent, the cast yields null and the callback still gets
                    // SUCCESS with a null file.
                    File resultImageFile = (File) result.getData().getSerializableExtra(
                            "RESULT_IMAGE_FILE"
                    );
                    resultCallback.onResult(resultImageFile, cropImageType, CropResult.SUCCESS);
                }
            } else {
                resultCallback.onResult(null, 0, CropResult.CANCELED);
            }
        }
    }
}
