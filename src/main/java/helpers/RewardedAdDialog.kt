package helpers

import android.app.Activity
import android.app.ProgressDialog
import android.os.CountDownTimer
import android.widget.Toast
import com.misaza.lib.alphaeditor.R

/**
 * A "please wait" dialog that tries to show the host's rewarded ad every 500 ms for up to 5 s.
 * When none shows, it says so and asks the host to load one again for the next try.
 */
class RewardedAdDialog<T>(
    private val activity: Activity,
    private val data: T?,
    private val callback: Callback<T>
) {
    interface Callback<T> {
        fun loadAd()
        fun showAd(data: T?): Boolean
    }

    private val progressDialog = ProgressDialog(activity).apply {
        setMessage(activity.getString(R.string.connecting_to_server_please_wait))
        setCancelable(false)
    }

    private val adTimer = object : CountDownTimer(5000L, 500L) {
        override fun onTick(millisUntilFinished: Long) {
            if (callback.showAd(data)) {
                cancel()
                progressDialog.dismiss()
            }
        }

        override fun onFinish() {
            progressDialog.dismiss()
            callback.loadAd()
            Toast.makeText(activity, R.string.rewarded_ad_failed_to_load, Toast.LENGTH_SHORT).show()
        }
    }

    fun show() {
        adTimer.cancel()
        progressDialog.show()
        adTimer.start()
    }

    fun dismiss() {
        adTimer.cancel()
        if (progressDialog.isShowing) progressDialog.dismiss()
    }
}
