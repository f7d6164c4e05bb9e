/*
 * Carries the background eraser's settings between activities as a Parcelable. A caller fills the
 * public fields, calls validate, and puts the object in the intent. The receiver rebuilds it
 * through CREATOR, which reads the parcel in the same order writeToParcel wrote it.
 */
package eraser;

import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;

import java.io.File;

/**
 * Settings passed to the background eraser as the "options" intent extra.
 */
public class EraserOptions implements Parcelable {
    /**
     * validate checks only cutImageUri, saveDir and filePrefix, so the mask and both ad unit ids
     * may stay null.
     */
    public Uri cutImageUri;
    public Uri maskImageUri;
    public File saveDir;
    public String filePrefix;
    public boolean invertColors;
    public boolean fitImage;
    public String bannerAdUnitId;
    public String interstitialAdUnitId;

    /**
     * Leaves every field null or false, so validate fails until the three required fields are set.
     */
    public EraserOptions() {
    }

    /**
     * The image, the save folder and the file prefix are required.
     */
    public void validate() {
        if (cutImageUri == null || saveDir == null || filePrefix == null) {
            throw new IllegalArgumentException("cutImageUri, saveDir and filePrefix are required");
        }
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The field order here must match the Parcel constructor exactly. A parcel holds no field
        // names, so swapping two reads gives wrong values without any error.
        dest.writeParcelable(cutImageUri, flags);
        dest.writeParcelable(maskImageUri, flags);
        // File is not Parcelable, so it goes through Java serialization instead.
        dest.writeSerializable(saveDir);
        dest.writeString(filePrefix);
        // Booleans are written as one byte, 1 or 0, and the reader treats any non-zero byte as
        // true.
        dest.writeByte((byte) (invertColors ? 1 : 0));
        dest.writeByte((byte) (fitImage ? 1 : 0));
        dest.writeString(bannerAdUnitId);
        dest.writeString(interstitialAdUnitId);
    }

    protected EraserOptions(Parcel in) {
        // Uri's class loader lets the parcel find the concrete Uri class when reading.
        cutImageUri = in.readParcelable(Uri.class.getClassLoader());
        maskImageUri = in.readParcelable(Uri.class.getClassLoader());
        saveDir = (File) in.readSerializable();
        filePrefix = in.readString();
        invertColors = in.readByte() != 0;
        fitImage = in.readByte() != 0;
        bannerAdUnitId = in.readString();
        interstitialAdUnitId = in.readString();
    }

    /**
     * Parcelable requires this static field named CREATOR. createFromParcel calls the Parcel
     * constructor, and newArray builds arrays of this type.
     */
    public static final Creator<EraserOptions> CREATOR = new Creator<EraserOptions>() {
        @Override
        public EraserOptions createFromParcel(Parcel source) {
            return new EraserOptions(source);
        }

        @Override
        public EraserOptions[] newArray(int size) {
            return new EraserOptions[size];
        }
    };
}
