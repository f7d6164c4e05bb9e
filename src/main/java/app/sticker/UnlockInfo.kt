/*
 * Stores a Gson-mapped unlock start time and duration and checks them against the system clock.
 */
package app.sticker

import com.google.gson.annotations.SerializedName

class UnlockInfo(@field:SerializedName("name") var name: String, @field:SerializedName("unlockedTime") var unlockedTime: Long, @field:SerializedName("unlockedDuration") var unlockedDuration: Long) {

    val remainingMillis: Long
        get() {
            val currentTime = System.currentTimeMillis()
            // Negative once expired: a start of 1000 with a duration of 500, checked at 1800,
            // gives −300.
            return unlockedTime + unlockedDuration - currentTime
        }

    val isUnlocked: Boolean
        get() {
            return System.currentTimeMillis() < unlockedTime + unlockedDuration
        }
}
