/*
 * Holds every setting the builder collects and carries them to the cropper activity as a
 * Parcelable. writeToParcel and the Parcel constructor must handle the fields in exactly the same
 * order and with matching types. Booleans go as single bytes, Files through Serializable, and the
 * Uri and AutoFaceCutOptions as nested Parcelables. A new field has to be added at the same
 * position in both methods, or every field after it is read from the wrong offset.
 */
package com.misaza.lib.cropperhub;

import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;

import java.io.File;

import app.facecut.AutoFaceCutOptions;

public class ImageCropperHubOptions implements Parcelable {

    public String mCropperHubBannerUnitId;
    /**
     * No Builder method sets this, so it stays false unless assigned directly.
     */
    public boolean mForceCaldaVel;
    public boolean mHideCropTypeOptions;
    public boolean mHideCropShapeOptions;
    public boolean mHideSkipCropButton;
    public boolean mHideCropButton;
    /**
     * Starts as an empty string rather than null. The builder setter passes its argument through
     * without checks, so null can still be stored.
     */
    public String mCustomSharedPreferenceTutorialKey = "";
    public String mTitle;
    public Uri mSource;

    // Bg Eraser
    public boolean mEnableBgEraser;
    public boolean mEnableAutoBgEraser;
    public boolean mEnableAutoFaceCrop;
    public String mBgEraserBannerUnitId;
    public String mBgEraserInterstitialUnitId;
    public File mBgEraserDestPath;
    public String mBgEraserDestPrefixName;
    public boolean mBgEraserRunImageSegmentation;

    // Free Hand Crop
    public boolean mEnableCaldaVel;
    public String mCaldaVelBannerUnitId;
    public String mCaldaVelInterstitialUnitId;
    public File mCaldaVelDestPath;
    public String mCaldaVelDestPrefixName;
    public String mCaldaVelBannerPlacement;

    //Auto Face Crop
    public AutoFaceCutOptions mAutoFaceCutOptions;

    // Crop
    public int mCropperOutputWidth;
    public int mCropperOutputHeight;

    /**
     * Used by the builder; every field except the tutorial key starts at its Java default.
     */
    public ImageCropperHubOptions() {

    }

    @Override
    public int describeContents() {
        // No file descriptors are written, so no special contents flags are reported.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(this.mCropperHubBannerUnitId);
        // Each boolean is written as byte 1 or 0 and read back with "!= 0".
        dest.writeByte((byte) (this.mForceCaldaVel ? 1 : 0));
        dest.writeByte((byte) (this.mHideCropTypeOptions ? 1 : 0));
        dest.writeByte((byte) (this.mHideCropShapeOptions ? 1 : 0));
        dest.writeByte((byte) (this.mHideSkipCropButton ? 1 : 0));
        dest.writeByte((byte) (this.mHideCropButton ? 1 : 0));
        dest.writeString(this.mCustomSharedPreferenceTutorialKey);
        dest.writeString(this.mTitle);
        // writeParcelable records the class with the data and accepts null. The read side supplies
        // Uri's class loader.
        dest.writeParcelable(this.mSource, flags);
        dest.writeByte((byte) (this.mEnableBgEraser ? 1 : 0));
        dest.writeByte((byte) (this.mEnableAutoBgEraser ? 1 : 0));
        dest.writeByte((byte) (this.mEnableAutoFaceCrop ? 1 : 0));
        dest.writeString(this.mBgEraserBannerUnitId);
        dest.writeString(this.mBgEraserInterstitialUnitId);
        // File is Serializable, and a null path is written and read back as null.
        dest.writeSerializable(this.mBgEraserDestPath);
        dest.writeString(this.mBgEraserDestPrefixName);
        dest.writeByte((byte) (this.mBgEraserRunImageSegmentation ? 1 : 0));
        dest.writeByte((byte) (this.mEnableCaldaVel ? 1 : 0));
        dest.writeString(this.mCaldaVelBannerUnitId);
        dest.writeString(this.mCaldaVelInterstitialUnitId);
        dest.writeSerializable(this.mCaldaVelDestPath);
        dest.writeString(this.mCaldaVelDestPrefixName);
        dest.writeString(this.mCaldaVelBannerPlacement);
        dest.writeParcelable(this.mAutoFaceCutOptions, flags);
        dest.writeInt(this.mCropperOutputWidth);
        dest.writeInt(this.mCropperOutputHeight);
    }

    /**
     * Reads in exactly the order writeToParcel writes. Any mismatch shifts every later field and
     * can throw or yield wrong values.
     */
    protected ImageCropperHubOptions(Parcel in) {
        this.mCropperHubBannerUnitId = in.readString();
        this.mForceCaldaVel = in.readByte() != 0;
        this.mHideCropTypeOptions = in.readByte() != 0;
        this.mHideCropShapeOptions = in.readByte() != 0;
        this.mHideSkipCropButton = in.readByte() != 0;
        this.mHideCropButton = in.readByte() != 0;
        this.mCustomSharedPreferenceTutorialKey = in.readString();
        this.mTitle = in.readString();
        this.mSource = in.readParcelable(Uri.class.getClassLoader());
        this.mEnableBgEraser = in.readByte() != 0;
        this.mEnableAutoBgEraser = in.readByte() != 0;
        this.mEnableAutoFaceCrop = in.readByte() != 0;
        this.mBgEraserBannerUnitId = in.readString();
        this.mBgEraserInterstitialUnitId = in.readString();
        this.mBgEraserDestPath = (File) in.readSerializable();
        this.mBgEraserDestPrefixName = in.readString();
        this.mBgEraserRunImageSegmentation = in.readByte() != 0;
        this.mEnableCaldaVel = in.readByte() != 0;
        this.mCaldaVelBannerUnitId = in.readString();
        this.mCaldaVelInterstitialUnitId = in.readString();
        this.mCaldaVelDestPath = (File) in.readSerializable();
        this.mCaldaVelDestPrefixName = in.readString();
        this.mCaldaVelBannerPlacement = in.readString();
        // Uses AutoFaceCutOptions' own class loader so its nested Parcelable can be rebuilt.
        this.mAutoFaceCutOptions = in.readParcelable(AutoFaceCutOptions.class.getClassLoader());
        this.mCropperOutputWidth = in.readInt();
        this.mCropperOutputHeight = in.readInt();
    }

    /**
     * Parcelable requires this CREATOR, and the framework uses it to rebuild the "options" extra
     * from a Parcel.
     */
    public static final Creator<ImageCropperHubOptions> CREATOR = new Creator<ImageCropperHubOptions>() {
        @Override
        public ImageCropperHubOptions createFromParcel(Parcel source) {
            return new ImageCropperHubOptions(source);
        }

        @Override
        public ImageCropperHubOptions[] newArray(int size) {
            return new ImageCropperHubOptions[size];
        }
    };

}
