package app.helpers

import android.util.Log
import com.google.firebase.crashlytics.FirebaseCrashlytics

class CrashHandler : Thread.UncaughtExceptionHandler {

    // The default handler in place when this one is made; it ends the process.
    private val previousHandler = Thread.getDefaultUncaughtExceptionHandler()

    /**
     * Uses the throwable's toString as the message and records the throwable itself, then hands
     * the exception on to the previous default handler.
     */
    override fun uncaughtException(t: Thread, e: Throwable) {
        logError(e.toString(), e)
        previousHandler?.uncaughtException(t, e)
    }

    companion object {

        // Sends the message to Crashlytics and records the throwable, if any.
        private fun recordException(message: String?, throwable: Throwable?) {
            val crashlytics = FirebaseCrashlytics.getInstance()

            crashlytics.log(message!!)

            if (throwable != null) {
                FirebaseCrashlytics.getInstance().recordException(throwable)
            }
        }

        fun logError(message: String?, throwable: Throwable?) {
            // message must not be null. The !! throws before anything is logged or recorded.
            Log.d("CUST_EX_HANDLER", message!!)

            recordException(message, throwable)
        }
    }
}
