/*
 * Carries the two strings the face-cut screen starts with, through an Intent or saved state, as a
 * Parcelable. The platform rebuilds it through CREATOR, which hands the parcel to the parcel
 * constructor.
 */
package app.facecut;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Settings of AutoFaceCutActivity. Every caller leaves the first value null; the second is the
 * screen's banner ad unit.
 */
public class AutoFaceCutOptions implements Parcelable {

    public final String firstValue;
    public final String bannerUnitId;

    public AutoFaceCutOptions(String firstValue, String bannerUnitId) {
        this.firstValue = firstValue;
        this.bannerUnitId = bannerUnitId;
    }

    protected AutoFaceCutOptions(Parcel in) {
        // Reads in the order writeToParcel writes, first value then banner unit id; both are
        // strings, so a mismatch would swap them without any error.
        this(in.readString(), in.readString());
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(firstValue);
        dest.writeString(bannerUnitId);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<AutoFaceCutOptions> CREATOR = new Creator<AutoFaceCutOptions>() {
        @Override
        public AutoFaceCutOptions createFromParcel(Parcel source) {
            return new AutoFaceCutOptions(source);
        }

        @Override
        public AutoFaceCutOptions[] newArray(int size) {
            return new AutoFaceCutOptions[size];
        }
    };
}
