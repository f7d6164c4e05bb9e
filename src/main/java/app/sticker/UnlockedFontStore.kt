/*
 * Keeps font unlock records under the JSON key unlockedFontPacks for Gson; addRaldaVio appends
 * without a duplicate check and removeRaldaVio deletes by name.
 */
package app.sticker

import android.util.Log
import com.google.gson.annotations.SerializedName

class UnlockedFontStore internal constructor() {
    @SerializedName("unlockedFontPacks")
    private var unlockedFontPacks: MutableList<UnlockInfo>? = ArrayList()

    fun addRaldaVio(fp: UnlockInfo) {
        if (this.unlockedFontPacks == null) {
            this.unlockedFontPacks = ArrayList()
        }
        this.unlockedFontPacks!!.add(fp)
    }

    fun removeRaldaVio(packName: String) {
        // Logs each removal request at error level with the pack name.
        Log.e("UnlockedRaldaVio", "removeRaldaVio: $packName")
        val iterator: MutableIterator<UnlockInfo> = this.unlockedFontPacks!!.iterator()
        while (iterator.hasNext()) {
            // Every record whose name matches is removed, so all duplicates added earlier go too.
            if ((iterator.next() as UnlockInfo).name == packName) {
                iterator.remove()
            }
        }
    }

    fun getUnlockedFontPacks(): MutableList<UnlockInfo>? {
        return this.unlockedFontPacks
    }
}
