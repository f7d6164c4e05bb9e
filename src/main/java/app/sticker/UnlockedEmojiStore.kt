/*
 * Keeps a list of unlock records that Gson maps to the JSON key unlockedEmojiStickerPacks; records
 * are added without a duplicate check and removed by name.
 */
package app.sticker

import com.google.gson.annotations.SerializedName

class UnlockedEmojiStore internal constructor() {
    @SerializedName("unlockedEmojiStickerPacks")
    private var unlockedEmojiPacks: MutableList<UnlockRecord>? = ArrayList()

    fun addEmojiPack(fp: UnlockRecord) {
        if (this.unlockedEmojiPacks == null) {
            this.unlockedEmojiPacks = ArrayList()
        }
        // A null list, which the field type allows, is replaced by an empty one first.
        this.unlockedEmojiPacks!!.add(fp)
    }

    fun removeEmojiPack(packName: String) {
        val iterator: MutableIterator<UnlockRecord> = this.unlockedEmojiPacks!!.iterator()
        while (iterator.hasNext()) {
            // Every record with a matching name is removed, not only the first.
            if ((iterator.next() as UnlockRecord).name == packName) {
                iterator.remove()
            }
        }
    }

    fun getUnlockedEmojiPacks(): MutableList<UnlockRecord>? {
        return this.unlockedEmojiPacks
    }
}
