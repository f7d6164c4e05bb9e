/*
 * Builds the request that opens the alpha editor screen and turns that screen's activity result
 * back into listener callbacks. newBuilder returns a builder that owns one mutable
 * AlphaEditorOptions. Each setter writes into that object and returns the builder, so calls can be
 * chained. setListener registers an activity-result launcher on the host activity. launch then
 * records the source Uri, puts the options into an Intent and starts AlphaEditorActivity.
 * setListener must be called before launch, because launch dereferences the launcher with !!.
 * AndroidX also needs that registration to happen before the activity is started.
 */
package com.misaza.lib.alphaeditor

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.util.Log
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.annotation.Nullable
import androidx.appcompat.app.AppCompatActivity
import app.facecut.AutoFaceCutOptions
import com.misaza.lib.alphaeditor.module.editor.AlphaEditorActivity
import java.io.File

class AlphaEditor {

    companion object {
        /**
         * Each call creates a separate builder with its own options object, so settings from one
         * builder never leak into another.
         */
        fun newBuilder(mActivity: AppCompatActivity): AlphaEditorBuilder {
            return AlphaEditorBuilder(mActivity)
        }
    }

    /**
     * Each result that reaches the launcher callback ends in exactly one of these four methods.
     */
    interface AlphaEditorListener {
        fun onSuccess(
            filePath: File,
            thumbFilePath: File?,
            mPreSaveResult_1_String: String?,
            mPreSaveResult_2_Boolean: Boolean
        )

        fun onSaveToGallery(uri: Uri)
        fun onFailure(error: String?)
        fun onCancel()
    }

    /**
     * The class is open and options is protected, so a subclass can override createIntent to
     * target another activity or set option fields that have no setter here.
     */
    open class AlphaEditorBuilder(private val mActivity: AppCompatActivity) {
        /**
         * The options are built from the host activity, so the default output folders and name
         * prefixes are filled in as soon as the builder is created.
         */
        protected val options: AlphaEditorOptions = AlphaEditorOptions(mActivity)
        /**
         * This stays null until setListener registers a launcher.
         */
        private var launcher: ActivityResultLauncher<Intent>? = null

        /**
         * The whole options object goes into the Intent as one Parcelable extra under the key
         * "options".
         */
        protected open fun createIntent(context: Context): Intent {
            return Intent().apply {
                setClass(context, AlphaEditorActivity::class.java)
                putExtra("options", options)
            }
        }

        fun disableTutorial(): AlphaEditorBuilder {
            options.mDisableTutorial = true
            return this
        }

        /**
         * Any Uri, even null, sets sourceType to 1, so AlphaEditorOptions.validate passes. Calling
         * this without setListener throws NullPointerException.
         */
        fun launch(uri: Uri?) {
            options.setSource(uri)
            launcher!!.launch(createIntent(mActivity))
        }

        /**
         * Setting app info also turns on saving to the gallery as a side effect.
         */
        fun setAppInfo(
            appName: String,
            appVersion: String,
            supportEmail: String,
            showRateDialogEachNTimes: Int
        ): AlphaEditorBuilder {
            options.apply {
                this.mSaveImageToGallery = true
                this.mAppName = appName
                this.mAppVersion = appVersion
                this.mSupportEmail = supportEmail
                this.mShowRateDialogEachNTimes = showRateDialogEachNTimes
            }
            return this
        }

        fun setAdUnitIds(
            bannerUnitId: String?,
            @Nullable interstitialUnitId: String?,
        ): AlphaEditorBuilder {
            options.mBannerUnitId = bannerUnitId
            options.mInterstitialUnitId = interstitialUnitId
            return this
        }

        /**
         * The parameter shadows the options property, so this.options is required to reach the
         * builder's own object.
         */
        fun setAutoFaceCutOptions(options: AutoFaceCutOptions?): AlphaEditorBuilder {
            this.options.mAutoFaceCutOptions = options
            return this
        }

        fun setBgEraserAdUnitIds(
            bannerUnitId: String?,
            @Nullable interstitialUnitId: String?,
        ): AlphaEditorBuilder {
            options.mBgEraserBannerUnitId = bannerUnitId
            options.mBgEraserInterstitialUnitId = interstitialUnitId
            return this
        }

        fun setCropperBannerUnitId(
            @Nullable bannerUnitId: String?
        ): AlphaEditorBuilder {
            options.mCropperBannerUnitId = bannerUnitId
            return this
        }

        /**
         * A null path keeps the default folder chosen by the options constructor.
         */
        fun setCutsDestPath(destPath: File?): AlphaEditorBuilder {
            if (destPath != null) {
                options.mCutsDestPath = destPath
            }
            return this
        }

        /**
         * A null or empty prefix is ignored and the resource-based default stays. The same rule
         * applies in setDestPrefixName.
         */
        fun setCutsDestPrefixName(destPrefixName: String?): AlphaEditorBuilder {
            if (destPrefixName != null && destPrefixName.isNotEmpty()) {
                options.mCutsDestPrefixName = destPrefixName
            }
            return this
        }

        fun setDestPrefixName(destPrefixName: String?): AlphaEditorBuilder {
            if (destPrefixName != null && destPrefixName.isNotEmpty()) {
                options.mDestPrefixName = destPrefixName
            }
            return this
        }

        fun setCaldaVelAdUnitIds(
            bannerUnitId: String?,
            @Nullable interstitialUnitId: String?,
            bannerPlacement: String?
        ): AlphaEditorBuilder {
            options.mCaldaVelBannerUnitId = bannerUnitId
            options.mCaldaVelInterstitialUnitId = interstitialUnitId
            options.mCaldaVelBannerPlacement = bannerPlacement
            return this
        }

        /**
         * Each call registers a new callback with the activity and replaces the stored launcher,
         * so launch uses the most recent listener.
         */
        fun setListener(listener: AlphaEditorListener): AlphaEditorBuilder {
            launcher =
                mActivity.registerForActivityResult(ActivityResultContracts.StartActivityForResult()) {
                    val resultCode = it.resultCode

                    // Handle the case where the user cancelled the editor
                    if (resultCode == Activity.RESULT_CANCELED) {
                        // RESULT_CANCELED is checked before the data, so a cancel that carries no
                        // Intent is not reported as a failure.
                        listener.onCancel()
                        return@registerForActivityResult
                    }

                    // handle invalid data
                    if (it.data == null) {
                        // With null data, every other result code ends here, including RESULT_OK
                        // and 100.
                        listener.onFailure(null)
                        return@registerForActivityResult
                    }

                    when (resultCode) {
                        Activity.RESULT_OK -> {
                            // Success needs a file_path extra that exists on disk. The thumbnail
                            // and first pre-save value may be null, and the boolean defaults to
                            // false when missing.
                            val filePath = it.data!!.getSerializableExtra("file_path") as File?
                            val thumbFilePath =
                                it.data!!.getSerializableExtra("thumb_file_path") as File?
                            val mPreSaveResult_1_String =
                                it.data!!.getStringExtra("pre_save_activity_result_1_string")
                            val mPreSaveResult_2_Boolean =
                                it.data!!.getBooleanExtra("pre_save_activity_result_2_boolean", false)
                            // A path that is missing or deleted becomes onFailure(null) instead of
                            // onSuccess.
                            if (filePath != null && filePath.exists()) {
                                Log.d("ALPHA_EDITOR", "setListener: SUCCESS")
                                listener.onSuccess(
                                    filePath,
                                    thumbFilePath,
                                    mPreSaveResult_1_String,
                                    mPreSaveResult_2_Boolean
                                )
                            } else {
                                Log.d("ALPHA_EDITOR", "setListener: FAILED 1")
                                listener.onFailure(null)
                            }
                        }

                        // editor error
                        101 -> {
                            Log.d("ALPHA_EDITOR", "setListener: FAILED 2")
                            // Codes 100 to 102 are custom result codes, and this branch forwards
                            // no message.
                            listener.onFailure(null)
                        }

                        // pre-save activity error
                        102 -> {
                            Log.d("ALPHA_EDITOR", "setListener: FAILED 3")
                            // The error text for this code is read from the extra keyed
                            // "thumb_file_path".
                            listener.onFailure(
                                it.data!!.getStringExtra("thumb_file_path")
                            )
                        }

                        // saved to gallery
                        100 -> {
                            // A gallery save returns a Uri under "file_uri" rather than a File. A
                            // missing Uri is reported as a failure.
                            val fileUri =
                                it.data!!.getParcelableExtra<Uri>("file_uri")
                            if (fileUri != null) {
                                Log.d("ALPHA_EDITOR", "setListener: SUCCESS SAVE TO GALLERY")
                                listener.onSaveToGallery(fileUri)
                            } else {
                                listener.onFailure(null)
                            }
                        }

                        else -> {
                            // Any other code, such as RESULT_FIRST_USER (1), is treated the same
                            // as a cancel.
                            listener.onCancel()
                        }
                    }
                }
            return this
        }

        fun setRewardedAdUnitIds(
            rewardedStickerPackUnitId: String?,
            rewardedRaldaVioUnitId: String?,
            rewardedMaxGifLimitUnitId: String?
        ): AlphaEditorBuilder {
            options.mRewardedStickerPackUnitId = rewardedStickerPackUnitId
            options.mRewardedRaldaVioUnitId = rewardedRaldaVioUnitId
            options.mRewardedMaxGifLimitUnitId = rewardedMaxGifLimitUnitId
            return this
        }

        fun setSuccessPageBannerUnitId(bannerUnitId: String?): AlphaEditorBuilder {
            options.mSuccessPageBannerUnitId = bannerUnitId
            // This setter and setSuccessPageNativeUnitId share one flag, so the last one called
            // decides the ad type. The other unit id stays stored but is unused by the flag.
            options.mSuccessPageUseBannerAd = true
            return this
        }

        fun setSuccessPageNativeUnitId(nativeUnitId: String?): AlphaEditorBuilder {
            options.mSuccessPageNativeUnitId = nativeUnitId
            options.mSuccessPageUseBannerAd = false
            return this
        }
    }
}
