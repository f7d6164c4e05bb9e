/*
 * Mutable x/y float pair that can travel through an Android Parcel; CREATOR rebuilds it from the
 * two floats that writeToParcel writes.
 */
package app.sticker

import android.os.Parcel
import android.os.Parcelable

class FloatPoint(var posX: Float = 0f, var posY: Float = 0f) : Parcelable {

    override fun describeContents(): Int {
        return 0
    }

    override fun toString(): String {
        return "$posX, $posY"
    }

    override fun writeToParcel(out: Parcel, flags: Int) {
        out.writeFloat(posX)
        out.writeFloat(posY)
    }

    class FloatPointCreator : Parcelable.Creator<FloatPoint> {
        override fun createFromParcel(source: Parcel): FloatPoint {
            // Kotlin evaluates arguments left to right, so the first float read becomes posX,
            // matching the write order.
            return FloatPoint(source.readFloat(), source.readFloat())
        }

        override fun newArray(size: Int): Array<FloatPoint?> {
            return arrayOfNulls(size)
        }
    }

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<FloatPoint> =
            FloatPointCreator()
    }
}
