/*
 * Carries the cropper's settings across an Intent as a Parcelable. The constructor fills defaults
 * from app resources: an output folder under the app's external files directory, a file name, and
 * a bar placed at the bottom. writeToParcel and the Parcel constructor handle the fields in the
 * same order, and any new field must keep that order in both.
 */
package app.caldavel;

import android.content.Context;
import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;

import java.io.File;

public class CropOptions implements Parcelable {
    public Uri sourceUri;
    public String title;
    public String subtitle;
    public File outputFile;
    public String outputFileName;
    public int outputSize;
    public String barPosition;
    public String bannerAdUnitId;
    public String interstitialAdUnitId;

    public CropOptions(Context context) {
        outputFile = new File(context.getExternalFilesDir(null).getAbsolutePath(), context.getString(AppStrings.outputFolder));
        outputFileName = context.getString(AppStrings.outputFileName);
        barPosition = "BOTTOM";
    }

    /**
     * Only sourceUri is required; every other field may keep its default or stay null.
     */
    public void validate() {
        if (sourceUri == null) {
            throw new IllegalArgumentException("mSource Uri is required");
        }
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeParcelable(sourceUri, flags);
        dest.writeString(title);
        dest.writeString(subtitle);
        // The File goes through Java serialization, and the Parcel constructor casts it back.
        dest.writeSerializable(outputFile);
        dest.writeString(outputFileName);
        dest.writeInt(outputSize);
        dest.writeString(barPosition);
        dest.writeString(bannerAdUnitId);
        dest.writeString(interstitialAdUnitId);
    }

    /**
     * Reads the fields in exactly the order writeToParcel wrote them; a mismatch would shift every
     * later value.
     */
    protected CropOptions(Parcel in) {
        sourceUri = in.readParcelable(Uri.class.getClassLoader());
        title = in.readString();
        subtitle = in.readString();
        outputFile = (File) in.readSerializable();
        outputFileName = in.readString();
        outputSize = in.readInt();
        barPosition = in.readString();
        bannerAdUnitId = in.readString();
        interstitialAdUnitId = in.readString();
    }

    /**
     * Lets Android rebuild instances from a Parcel, for example when the options arrive as an
     * Intent extra.
     */
    public static final Creator<CropOptions> CREATOR = new Creator<CropOptions>() {
        @Override
        public CropOptions createFromParcel(Parcel source) {
            return new CropOptions(source);
        }

        @Override
        public CropOptions[] newArray(int size) {
            return new CropOptions[size];
        }
    };
}
