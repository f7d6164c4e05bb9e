/*
 * Hosts the face-cutting flow of ImageCropperHub, started either empty or with an image shared to
 * the app, and reports the outcome. onCreate configures the hub with three cropping modes, the
 * face folder as output, a name prefix, ad unit ids and a result callback. Only a fresh creation
 * starts the hub; after recreation, restoreState brings back the launch origin. onCropResult turns
 * SUCCESS, FAILED or CANCELED into a toast and a result code, and a successful cut from a share
 * restarts MainActivity in a cleared task instead of returning.
 */
package com.misaza.cupace.activity;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.widget.Toast;

import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.misaza.cupace.R;
import com.misaza.lib.cropperhub.ImageCropperHub;

import app.helpers.Analytics;
import app.helpers.Analytics.EventParams;

import app.facecut.AutoFaceCutOptions;

import app.util.DeviceInfo;

import config.ReleaseBuildCheck;

import java.io.File;

public class PreCutFaceActivity extends BaseActivity {

    /**
     * True when the activity was opened by an ACTION_SEND image share; saved in outState because
     * it decides how onCropResult finishes.
     */
    private boolean fromOutside;

    /**
     * Result callback from the cropper hub; this method does not read resultFile or ratio.
     */
    private void onCropResult(File resultFile, int ratio, ImageCropperHub.CropResult result) {
        switch (result) {
            case SUCCESS:
                Toast.makeText(
                        this,
                        getString(R.string.notice_success_save_cutted_face),
                        Toast.LENGTH_LONG).show();

                if (!fromOutside) {
                    // RESULT_OK lets MainActivity.onCutActivityResult show the paste tutorial
                    // after the first saved face.
                    finishWithResult(RESULT_OK);
                } else {
                    // Opened from a share intent: restart the app on the main screen
                    finishWithResult(RESULT_CANCELED);
                    Intent i = new Intent(this, MainActivity.class);
                    // NEW_TASK together with CLEAR_TASK starts MainActivity as the root of a
                    // cleared task.
                    i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                    startActivity(i);
                }

                break;
            case FAILED:
                Toast.makeText(
                        this,
                        getString(R.string.notice_failed_save_cutted_face),
                        Toast.LENGTH_LONG).show();
                finishWithResult(RESULT_CANCELED);
                break;
            case CANCELED:
                finishWithResult(RESULT_CANCELED);
                break;
        }

        // Runs after every case, so each crop outcome is logged once with its status name.
        Analytics.logEventWithParams(
                this,
                "cutface_done",
                new EventParams()
                        .putString("status", result.name())
                        .putBoolean("is_from_outside", fromOutside));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        restoreState(savedInstanceState);

        // Each unit id resolves to the production unit in release builds and to a shared test unit
        // otherwise.
        final String adBannerUnitId =
                getString(
                        ReleaseBuildCheck.isRelease() ?
                                R.string.banner_cropper_hub_unit_id :
                                R.string.tester_banner_unit_id);

        final String caldaVelBannerUnitId =
                getString(
                        ReleaseBuildCheck.isRelease() ?
                                R.string.banner_cut_editor_unit_id :
                                R.string.tester_banner_unit_id);
        final String caldaVelInterstitialUnitId =
                getString(
                        ReleaseBuildCheck.isRelease() ?
                                R.string.interstitial_cut_editor_unit_id :
                                R.string.tester_interstitial_unit_id);

        final String bgEraserBannerUnitId =
                getString(
                        ReleaseBuildCheck.isRelease() ?
                                R.string.banner_bg_eraser_unit_id :
                                R.string.tester_banner_unit_id);
        final String bgEraserInterstitialUnitId =
                getString(
                        ReleaseBuildCheck.isRelease() ?
                                R.string.interstitial_bg_eraser_unit_id :
                                R.string.tester_interstitial_unit_id);

        final String autoFaceCutBannerUnitId =
                getString(
                        ReleaseBuildCheck.isRelease() ?
                                R.string.banner_auto_face_cut_unit_id :
                                R.string.tester_banner_unit_id);

        final FirebaseRemoteConfig remoteConfig = FirebaseRemoteConfig.getInstance();
        remoteConfig.setDefaultsAsync(R.xml.remote_config_defaults);
        // Placement value for the free-hand banner, passed to the hub with the CaldaVel unit ids.
        final String freeHandBannerPlacement =
                remoteConfig.getString("cropper_freehand_banner_ad_placement");

        ImageCropperHub.Builder cropperHub = ImageCropperHub
                .with(this)
                .enableCaldaVel()
                .enableAutoFaceCrop()
                .enableBgEraser()
                .setCustomSharedPreferenceTutorialKey("SP_CUT_CROPPER_TUTORIAL")
                .setCaldaVelDestPath(new File(DeviceInfo.getFaceFolderPath(this)))
                .setCaldaVelDestPrefixName(getString(R.string.photo_cut_name))
                .setBgEraserDestPath(new File(DeviceInfo.getFaceFolderPath(this)))
                .setBgEraserDestPrefixName(getString(R.string.photo_cut_name))
                .setCropperHubBannerUnitId(adBannerUnitId)
                .setBgEraserUnitIds(bgEraserBannerUnitId, bgEraserInterstitialUnitId)
                .setCaldaVelUnitIds(caldaVelBannerUnitId, caldaVelInterstitialUnitId, freeHandBannerPlacement)
                .setAutoFaceCutOptions(new AutoFaceCutOptions(null, autoFaceCutBannerUnitId))
                .setResultCallback((resultFile, ratio, result)
                        -> PreCutFaceActivity.this.onCropResult(
                            resultFile,
                            ratio,
                            result));

        // After recreation the builder is rebuilt but not started again, and the open event is not
        // logged twice.
        if (savedInstanceState != null) return;

        Intent intent = getIntent();
        String type = intent.getType();
        String action = intent.getAction();

        // Only image shares become a source; every other launch opens the hub with no source.
        if (Intent.ACTION_SEND.equals(action) && type != null && type.startsWith("image")) {
            Uri data = intent.getParcelableExtra(Intent.EXTRA_STREAM);
            fromOutside = true;
            cropperHub.startWithSource(data);
        } else {
            fromOutside = false;
            cropperHub.start();
        }

        Analytics.logEventWithParams(
                this,
                "cutface_open",
                new EventParams().putBoolean("is_from_outside", fromOutside));
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putBoolean("isFromOutside", fromOutside);
    }

    /**
     * Sets the result for the caller before finishing, so the caller receives this code.
     */
    public void finishWithResult(int resultCode) {
        setResult(resultCode);
        finish();
    }

    /**
     * Does nothing on a fresh creation, leaving fromOutside for onCreate to decide from the
     * intent.
     */
    public void restoreState(Bundle savedInstanceState) {
        if (savedInstanceState == null) return;
        fromOutside = savedInstanceState.getBoolean("isFromOutside");
    }
}
