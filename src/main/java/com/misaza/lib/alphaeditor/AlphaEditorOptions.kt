/*
 * Holds every setting passed to the editor screen and carries them through an Intent as a
 * Parcelable. The public constructor fills in defaults that depend on a Context. These are output
 * folders under the app's external files directory, or internal storage when external storage is
 * not mounted, name prefixes from string resources, and a thumbnail size of 96. setSource records
 * which kind of input was chosen, and validate rejects options where neither overload was called.
 * writeToParcel and the Parcel constructor must keep the same field order and value types. CREATOR
 * connects the class to Android's Parcelable mechanism.
 */
package com.misaza.lib.alphaeditor

import android.content.Context
import android.net.Uri
import android.os.Environment
import android.os.Parcel
import android.os.Parcelable
import app.facecut.AutoFaceCutOptions
import java.io.File

class AlphaEditorOptions : Parcelable {
    /**
     * 0 means no source was set, 1 means a Uri source and 2 means a width and height source. The
     * private setter leaves the setSource overloads as the only writers.
     */
    var sourceType = 0
        private set

    var uri: Uri? = null
        private set

    /**
     * This starts as [0, 0] and is only filled by setSource(width, height).
     */
    var customBgSize: IntArray = IntArray(2)
        private set

    @JvmField
    var mBannerUnitId: String? = null
    @JvmField
    var mInterstitialUnitId: String? = null

    @JvmField
    var mCropperBannerUnitId: String? = null

    @JvmField
    var mBgEraserBannerUnitId: String? = null
    @JvmField
    var mBgEraserInterstitialUnitId: String? = null

    @JvmField
    var mCaldaVelBannerUnitId: String? = null
    @JvmField
    var mCaldaVelInterstitialUnitId: String? = null
    @JvmField
    var mCaldaVelBannerPlacement: String? = null

    @JvmField
    var mSuccessPageNativeUnitId: String? = null
    @JvmField
    var mSuccessPageBannerUnitId: String? = null
    /**
     * true selects mSuccessPageBannerUnitId and false selects mSuccessPageNativeUnitId. The
     * builder's success-page setters flip this flag.
     */
    @JvmField
    var mSuccessPageUseBannerAd: Boolean = false

    @JvmField
    var mRewardedRaldaVioUnitId: String? = null
    @JvmField
    var mRewardedStickerPackUnitId: String? = null
    @JvmField
    var mRewardedMaxGifLimitUnitId: String? = null

    /**
     * Both destination paths and both prefixes are overwritten with resource-based values by the
     * Context constructor.
     */
    @JvmField
    var mCutsDestPath: File? = null
    @JvmField
    var mCutsDestPrefixName: String? = null

    @JvmField
    var mDestPath: File? = null
    @JvmField
    var mDestPrefixName: String? = null

    @JvmField
    var mShowAnimatedOptions: Boolean = false

    @JvmField
    var mAutoTrimTransparentOuterArea: Boolean = false
    @JvmField
    var mMaxAnimatedOutputFileSizeInKB: Int = 0

    @JvmField
    var mGenerateThumbnail: Boolean = false
    @JvmField
    var mOnlyGenerateThumbnail: Boolean = false
    /**
     * The Context constructor sets this to 96. An instance rebuilt from a Parcel keeps the
     * parcelled value instead.
     */
    @JvmField
    var mThumbnailSize: Int = 0

    @JvmField
    var mSaveImageToGallery: Boolean = false
    @JvmField
    var mAppName: String? = null
    @JvmField
    var mAppVersion: String? = null
    @JvmField
    var mSupportEmail: String? = null
    @JvmField
    var mShowRateDialogEachNTimes: Int = 0

    @JvmField
    var mCropperOutputWidth: Int = 0
    @JvmField
    var mCropperOutputHeight: Int = 0

    @JvmField
    var mDisableTutorial: Boolean = false

    @JvmField
    var mAutoFaceCutOptions: AutoFaceCutOptions? = null

    /**
     * The class is stored by name so it can be written to the Parcel as a plain string.
     */
    var mPreSaveActivityNameToOpen: String? = null

    constructor(context: Context) {
        sharedConstructor(context)
    }

    /**
     * The getter throws NullPointerException when no class name was set, and
     * ClassNotFoundException when the name cannot be resolved.
     */
    val preSaveActivity: Class<*>
        @Throws(ClassNotFoundException::class)
        get() = Class.forName(mPreSaveActivityNameToOpen!!)

    fun setPreSaveActivity(activityClass: Class<*>) {
        mPreSaveActivityNameToOpen = activityClass.name
    }

    /**
     * Storage is checked when the object is created. If external storage is mounted, the
     * app-specific external files directory is used; otherwise the internal filesDir is used.
     */
    private fun sharedConstructor(context: Context) {
        val extDir =
            if (Environment.MEDIA_MOUNTED == Environment.getExternalStorageState()) {
                context.getExternalFilesDir(null)
            } else {
                context.filesDir
            }
        val extPath = extDir!!.absolutePath

        val cutsDestFileName = context.getString(StringRes.cutsDestFileName)
        // Both output folders are children of the same base directory, named by string resources.
        mCutsDestPath = File(extPath, cutsDestFileName)
        mCutsDestPrefixName = context.getString(StringRes.cutsDestPrefix)
        val destFileName = context.getString(StringRes.destFileName)
        mDestPath = File(extPath, destFileName)
        mDestPrefixName = context.getString(StringRes.destPrefix)

        mThumbnailSize = 96
    }

    /**
     * 0 means the parcelled data contains no file descriptors.
     */
    override fun describeContents(): Int {
        return 0
    }

    /**
     * A null Uri still counts as a source. The customBgSize from an earlier setSource(width,
     * height) call is left unchanged.
     */
    fun setSource(uri: Uri?) {
        sourceType = 1
        this.uri = uri
    }

    fun setSource(width: Int, height: Int) {
        sourceType = 2
        // A new two-element array replaces the old one, and any earlier uri stays set. Whichever
        // overload runs last decides sourceType.
        customBgSize = intArrayOf(width, height)
    }

    @Throws(IllegalArgumentException::class)
    fun validate() {
        if (sourceType == 0) {
            throw IllegalArgumentException("mSource Uri is required")
        }
    }

    override fun writeToParcel(dest: Parcel, flags: Int) {
        // Booleans are written as bytes 1 or 0, and Files are written via Java serialization. Any
        // field added here must also be read at the same position in the Parcel constructor.
        dest.writeInt(this.sourceType)
        dest.writeParcelable(this.uri, flags)
        dest.writeIntArray(this.customBgSize)
        dest.writeString(this.mBannerUnitId)
        dest.writeString(this.mInterstitialUnitId)
        dest.writeString(this.mCropperBannerUnitId)
        dest.writeString(this.mBgEraserBannerUnitId)
        dest.writeString(this.mBgEraserInterstitialUnitId)
        dest.writeString(this.mCaldaVelBannerUnitId)
        dest.writeString(this.mCaldaVelInterstitialUnitId)
        dest.writeString(this.mCaldaVelBannerPlacement)
        dest.writeString(this.mSuccessPageNativeUnitId)
        dest.writeString(this.mSuccessPageBannerUnitId)
        dest.writeByte((if (this.mSuccessPageUseBannerAd) 1 else 0).toByte())
        dest.writeString(this.mRewardedRaldaVioUnitId)
        dest.writeString(this.mRewardedStickerPackUnitId)
        dest.writeString(this.mRewardedMaxGifLimitUnitId)
        dest.writeSerializable(this.mCutsDestPath)
        dest.writeString(this.mCutsDestPrefixName)
        dest.writeSerializable(this.mDestPath)
        dest.writeString(this.mDestPrefixName)
        dest.writeByte((if (this.mShowAnimatedOptions) 1 else 0).toByte())
        dest.writeByte((if (this.mAutoTrimTransparentOuterArea) 1 else 0).toByte())
        dest.writeInt(this.mMaxAnimatedOutputFileSizeInKB)
        dest.writeByte((if (this.mGenerateThumbnail) 1 else 0).toByte())
        dest.writeByte((if (this.mOnlyGenerateThumbnail) 1 else 0).toByte())
        dest.writeInt(this.mThumbnailSize)
        dest.writeByte((if (this.mSaveImageToGallery) 1 else 0).toByte())
        dest.writeString(this.mAppName)
        dest.writeString(this.mAppVersion)
        dest.writeString(this.mSupportEmail)
        dest.writeInt(this.mShowRateDialogEachNTimes)
        dest.writeInt(this.mCropperOutputWidth)
        dest.writeInt(this.mCropperOutputHeight)
        dest.writeByte((if (this.mDisableTutorial) 1 else 0).toByte())
        dest.writeString(this.mPreSaveActivityNameToOpen)
        dest.writeParcelable(this.mAutoFaceCutOptions, flags)
    }

    /**
     * This constructor skips sharedConstructor, so every value, defaults included, comes from the
     * Parcel in the exact order writeToParcel used.
     */
    protected constructor(parcel: Parcel) {
        this.sourceType = parcel.readInt()
        this.uri = parcel.readParcelable<Uri?>(Uri::class.java.getClassLoader())
        // A null array in the Parcel falls back to [0, 0], which keeps the property non-null.
        this.customBgSize = parcel.createIntArray() ?: IntArray(2)
        this.mBannerUnitId = parcel.readString()
        this.mInterstitialUnitId = parcel.readString()
        this.mCropperBannerUnitId = parcel.readString()
        this.mBgEraserBannerUnitId = parcel.readString()
        this.mBgEraserInterstitialUnitId = parcel.readString()
        this.mCaldaVelBannerUnitId = parcel.readString()
        this.mCaldaVelInterstitialUnitId = parcel.readString()
        this.mCaldaVelBannerPlacement = parcel.readString()
        this.mSuccessPageNativeUnitId = parcel.readString()
        this.mSuccessPageBannerUnitId = parcel.readString()
        this.mSuccessPageUseBannerAd = parcel.readByte().toInt() != 0
        this.mRewardedRaldaVioUnitId = parcel.readString()
        this.mRewardedStickerPackUnitId = parcel.readString()
        this.mRewardedMaxGifLimitUnitId = parcel.readString()
        this.mCutsDestPath = parcel.readSerializable() as File?
        this.mCutsDestPrefixName = parcel.readString()
        this.mDestPath = parcel.readSerializable() as File?
        this.mDestPrefixName = parcel.readString()
        this.mShowAnimatedOptions = parcel.readByte().toInt() != 0
        this.mAutoTrimTransparentOuterArea = parcel.readByte().toInt() != 0
        this.mMaxAnimatedOutputFileSizeInKB = parcel.readInt()
        this.mGenerateThumbnail = parcel.readByte().toInt() != 0
        this.mOnlyGenerateThumbnail = parcel.readByte().toInt() != 0
        this.mThumbnailSize = parcel.readInt()
        this.mSaveImageToGallery = parcel.readByte().toInt() != 0
        this.mAppName = parcel.readString()
        this.mAppVersion = parcel.readString()
        this.mSupportEmail = parcel.readString()
        this.mShowRateDialogEachNTimes = parcel.readInt()
        this.mCropperOutputWidth = parcel.readInt()
        this.mCropperOutputHeight = parcel.readInt()
        this.mDisableTutorial = parcel.readByte().toInt() != 0
        this.mPreSaveActivityNameToOpen = parcel.readString()
        this.mAutoFaceCutOptions =
            parcel.readParcelable<AutoFaceCutOptions?>(AutoFaceCutOptions::class.java.getClassLoader())
    }

    /**
     * createFromParcel runs the protected Parcel constructor. newArray returns an array of the
     * requested size filled with nulls.
     */
    class AlphaEditorOptionsCreator : Parcelable.Creator<AlphaEditorOptions> {
        override fun createFromParcel(source: Parcel): AlphaEditorOptions {
            return AlphaEditorOptions(source)
        }

        override fun newArray(size: Int): Array<AlphaEditorOptions?> {
            return arrayOfNulls(size)
        }
    }

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<AlphaEditorOptions> = AlphaEditorOptionsCreator()
    }
}
