package app.sticker

import y8.c_2

class UnlockRecord(@field:c_2("name") var name: String, @field:c_2("unlockedTime") var unlockedTime: Long, @field:c_2("unlockedDuration") var unlockedDuration: Long) {

    val remainingMillis: Long
        get() {
            val currentTime = System.currentTimeMillis()
            // Goes negative once the unlock window has passed, and equals unlockedTime +
            // unlockedDuration - now.
            return unlockedTime + unlockedDuration - currentTime
        }

    val isUnlocked: Boolean
        get() {
            // Unlocked only while the current time is strictly before the unlock window's end.
            return System.currentTimeMillis() < unlockedTime + unlockedDuration
        }
}
