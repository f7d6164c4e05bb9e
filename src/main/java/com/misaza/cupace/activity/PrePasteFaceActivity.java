/*
 * Takes an image, either shared in from another app or picked in the cropper, through a crop step
 * and then into the paste editor, logging analytics at the start and at the end. onCreate
 * configures one AlphaEditor builder with ad unit ids, remote config values and a result listener.
 * It then builds the cropper, whose callback hands that same builder to onCropResult. A successful
 * crop launches the editor on the cropped file, while a cancel or failure in either step finishes
 * the activity. The isFromOutside flag is read by both analytics events and survives recreation
 * through the saved state.
 */
package com.misaza.cupace.activity;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.widget.Toast;

import androidx.annotation.NonNull;

import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.misaza.cupace.R;
import com.misaza.lib.alphaeditor.AlphaEditor;
import com.misaza.lib.cropperhub.ImageCropperHub;

import app.facecut.AutoFaceCutOptions;
import app.helpers.Analytics;
import app.helpers.PermissionUtils;
import app.util.DeviceInfo;

import core.AdResultStatus;
import config.ReleaseBuildCheck;

import java.io.File;

public class PrePasteFaceActivity extends BaseActivity{

    /**
     * Cropper configured once in onCreate; launchCropper reuses it, including after a permission
     * grant.
     */
    private ImageCropperHub.Builder cropper;
    /**
     * Image shared in through ACTION_SEND; it stays null when the activity is opened from inside
     * the app, and it is not written to the saved state.
     */
    private Uri pendingUri;
    /**
     * True only when the activity was started by an image ACTION_SEND; it is reported in both the
     * open and the done events.
     */
    private boolean isFromOutside;

    /**
     * Receives the crop result together with the editor builder captured in onCreate, so the
     * editor is launched only after a crop succeeds.
     */
    private void onCropResult(AlphaEditor.AlphaEditorBuilder builder, File destFile, int ratio,
                              ImageCropperHub.CropResult result) {
        switch (result) {
            case CANCELED:
            case FAILED:
                // A canceled or failed crop ends the flow with RESULT_CANCELED, and no editor is
                // opened.
                finishWithResult(RESULT_CANCELED);
                return;
            case SUCCESS:
                // The editor opens on a file Uri of the cropped output written to destFile.
                builder.launch(Uri.fromFile(destFile));
                break;
            // Any other result value is ignored and leaves the activity open.
            default:
                break;
        }
    }

    /**
     * Starts the cropper on the shared image when there is one, and otherwise without a source.
     * Each call logs pasteface_open, so a run that restarts the cropper after a permission grant
     * logs it twice.
     */
    private void launchCropper() {
        if (pendingUri != null) {
            cropper.startWithSource(pendingUri);
        } else {
            cropper.start();
        }
        Analytics.logEventWithParams(this, "pasteface_open", new Analytics.EventParams().putBoolean("is_from_outside", isFromOutside));
    }

    /**
     * The status is the enum constant name; for example, AdResultStatus.CANCEL is sent as
     * "CANCEL".
     */
    private void logResult(AdResultStatus result) {
        Analytics.logEventWithParams(this, "pasteface_done", new Analytics.EventParams().putString("status", result.name()).putBoolean("is_from_outside", isFromOutside));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Restores isFromOutside before anything reads it; on a fresh start the Bundle is null and
        // nothing changes.
        restoreState(savedInstanceState);
        // Each block below picks the production unit id in release builds and a shared tester id
        // otherwise. In a non-release build, every banner slot therefore uses
        // tester_banner_unit_id and every interstitial uses tester_interstitial_unit_id.
        String cropperHubBannerUnitId = "";
        if (ReleaseBuildCheck.isRelease()) {
            cropperHubBannerUnitId = getString(R.string.banner_cropper_hub_unit_id);
        } else {
            cropperHubBannerUnitId = getString(R.string.tester_banner_unit_id);
        }
        String caldaVelBannerUnitId;
        if (ReleaseBuildCheck.isRelease()) {
            caldaVelBannerUnitId = getString(R.string.banner_cut_editor_unit_id);
        } else {
            caldaVelBannerUnitId = getString(R.string.tester_banner_unit_id);
        }
        String caldaVelInterUnitId;
        if (ReleaseBuildCheck.isRelease()) {
            caldaVelInterUnitId = getString(R.string.interstitial_cut_editor_unit_id);
        } else {
            caldaVelInterUnitId = getString(R.string.tester_interstitial_unit_id);
        }
        String pasteEditorBannerUnitId;
        if (ReleaseBuildCheck.isRelease()) {
            pasteEditorBannerUnitId = getString(R.string.banner_paste_editor_unit_id);
        } else {
            pasteEditorBannerUnitId = getString(R.string.tester_banner_unit_id);
        }
        String pasteEditorInterUnitId;
        if (ReleaseBuildCheck.isRelease()) {
            pasteEditorInterUnitId = getString(R.string.interstitial_paste_editor_unit_id);
        } else {
            pasteEditorInterUnitId = getString(R.string.tester_interstitial_unit_id);
        }
        String imgErraserBannerUnitId;
        if (ReleaseBuildCheck.isRelease()) {
            imgErraserBannerUnitId = getString(R.string.banner_bg_eraser_unit_id);
        } else {
            imgErraserBannerUnitId = getString(R.string.tester_banner_unit_id);
        }
        String imgErraserInterUnitId;
        if (ReleaseBuildCheck.isRelease()) {
            imgErraserInterUnitId = getString(R.string.interstitial_bg_eraser_unit_id);
        } else {
            imgErraserInterUnitId = getString(R.string.tester_interstitial_unit_id);
        }
        String rewardedStickerPackUnitId;
        if (ReleaseBuildCheck.isRelease()) {
            rewardedStickerPackUnitId = getString(R.string.rewarded_sticker_pack_unit_id);
        } else {
            rewardedStickerPackUnitId = getString(R.string.tester_rewarded_unit_id);
        }
        String rewardedRaldaVioUnitId;
        if (ReleaseBuildCheck.isRelease()) {
            rewardedRaldaVioUnitId = getString(R.string.rewarded_font_pack_unit_id);
        } else {
            rewardedRaldaVioUnitId = getString(R.string.tester_rewarded_unit_id);
        }
        String nativeUnitId;
        if (ReleaseBuildCheck.isRelease()) {
            nativeUnitId = getString(R.string.native_final_paste_unit_id);
        } else {
            nativeUnitId = getString(R.string.tester_native_unit_id);
        }
        String finalPasteBannerUnitId;
        if (ReleaseBuildCheck.isRelease()) {
            finalPasteBannerUnitId = getString(R.string.banner_final_paste_unit_id);
        } else {
            finalPasteBannerUnitId = getString(R.string.tester_banner_unit_id);
        }
        String autoFaceCutBannerUnitId;
        if (ReleaseBuildCheck.isRelease()) {
            autoFaceCutBannerUnitId = getString(R.string.banner_auto_face_cut_unit_id);
        } else {
            autoFaceCutBannerUnitId = getString(R.string.tester_banner_unit_id);
        }
        // Remote config supplies the banner placement for the freehand cutter and decides whether
        // the success page gets a banner.
        FirebaseRemoteConfig mFirebaseRemoteConfig = FirebaseRemoteConfig.getInstance();
        mFirebaseRemoteConfig.setDefaultsAsync(R.xml.remote_config_defaults);
        String cutBannerPlacement = mFirebaseRemoteConfig.getString("cropper_freehand_banner_ad_placement");
        boolean useBannerAdOnSuccessScreen = mFirebaseRemoteConfig.getBoolean("use_banner_ad_on_success_screen");
        // The builder is only configured here; it is launched later from onCropResult.
        AlphaEditor.AlphaEditorBuilder editorBuilder = AlphaEditor.Companion.newBuilder(this)
                .disableTutorial()
                .setDestPrefixName(this.getString(R.string.photo_paste_name))
                .setAppInfo(this.getString(R.string.app_name),
                        "1.5.0",
                        this.getString(R.string.pref_title_email),
                        3)
                .setCutsDestPrefixName(this.getString(R.string.photo_cut_name))
                .setCutsDestPath(new File(DeviceInfo.getFaceFolderPath(this)))
                .setRewardedAdUnitIds(rewardedStickerPackUnitId, rewardedRaldaVioUnitId, null)
                .setSuccessPageNativeUnitId(nativeUnitId)
                .setAdUnitIds(pasteEditorBannerUnitId, pasteEditorInterUnitId)
                .setCropperBannerUnitId(cropperHubBannerUnitId)
                .setCaldaVelAdUnitIds(caldaVelBannerUnitId, caldaVelInterUnitId, cutBannerPlacement)
                .setBgEraserAdUnitIds(imgErraserBannerUnitId, imgErraserInterUnitId)
                .setAutoFaceCutOptions(new AutoFaceCutOptions(null, autoFaceCutBannerUnitId))
                .setListener(new AlphaEditor.AlphaEditorListener() {
                    // Every editor outcome logs pasteface_done with its status and closes the
                    // activity with finish() alone, without calling setResult.
                    @Override
                    public void onSuccess(File imgSaveToLocalPath, File imgZipToLocalPath, String downloadUrl,
                               boolean isShowAd) {
                        logResult(AdResultStatus.SUCCESS);
                        finish();
                    }

                    @Override
                    public void onSaveToGallery(Uri imgUri) {
                        logResult(AdResultStatus.SUCCESS);
                        finish();
                    }

                    @Override
                    public void onFailure(String error) {
                        logResult(AdResultStatus.FAILED);
                        finish();
                    }

                    @Override
                    public void onCancel() {
                        logResult(AdResultStatus.CANCEL);
                        finish();
                    }
                });
        // This is set on the same builder the crop callback captures, before any crop can finish,
        // so it is in place when the editor launches.
        if (useBannerAdOnSuccessScreen) editorBuilder.setSuccessPageBannerUnitId(finalPasteBannerUnitId);
        // Crop shape and type options are hidden, and the callback forwards every crop result
        // together with editorBuilder.
        cropper = ImageCropperHub.with(this)
                .hideCropShapeOptions()
                .hideCropTypeOptions()
                .setCropperHubBannerUnitId(cropperHubBannerUnitId)
                .setResultCallback((destFile, ratio, result) -> onCropResult(editorBuilder, destFile, ratio, result));

        // After recreation the method stops here, so the intent is not parsed again and the
        // cropper is not restarted.
        if (savedInstanceState != null) return;
        Intent intent = getIntent();
        String type = intent.getType();
        String action = intent.getAction();
        // Matches shares with a type such as "image/jpeg"; a type like "text/plain", or no type at
        // all, counts as opened from inside the app.
        if (Intent.ACTION_SEND.equals(action) && type != null && type.startsWith("image")) {
            isFromOutside = true;
            // EXTRA_STREAM may be absent, which leaves pendingUri null so the cropper starts
            // without a source.
            pendingUri = intent.getParcelableExtra(Intent.EXTRA_STREAM);
        } else {
            isFromOutside = false;
        }
        launchCropper();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           @NonNull String[] permissions,
                                           @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Any request code is handled here. When every result is granted the cropper starts again;
        // otherwise a toast is shown and the activity closes with RESULT_CANCELED.
        if (PermissionUtils.GrantResultChecker.allGranted(grantResults)) {
            Analytics.logEvent(this, "permission_granted");
            launchCropper();
        } else {
            Analytics.logEvent(this, "permission_denied");
            Toast.makeText(this, R.string.permission_denied, Toast.LENGTH_SHORT).show();
            finishWithResult(Activity.RESULT_CANCELED);
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Only the flag is kept; the shared Uri is not written to the Bundle.
        outState.putBoolean("isFromOutside", isFromOutside);
    }

    public void finishWithResult(int resultCode) {
        // The result is set before finish so the caller receives it.
        setResult(resultCode);
        finish();
    }

    public void restoreState(Bundle savedInstanceState) {
        if (savedInstanceState == null) return;
        isFromOutside = savedInstanceState.getBoolean("isFromOutside");
    }
}
