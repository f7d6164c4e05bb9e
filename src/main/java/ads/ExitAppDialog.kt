/*
 * Shows an exit confirmation at once and then asks AdHelper for a native ad, which goes into the
 * dialog's ad slot only while the dialog is still showing. The ad held in shownAd is destroyed
 * when the dialog is dismissed. An ad that arrives after dismissal is destroyed right away.
 */
package ads

import android.app.Activity
import android.view.View
import android.widget.FrameLayout
import androidx.appcompat.app.AlertDialog
import app.helpers.AdHelper
import com.google.android.gms.ads.nativead.NativeAd
import com.google.android.gms.ads.nativead.NativeAdView
import com.misaza.cupace.R

/**
 * Asks before leaving the app, with a place for a native ad that stays empty while none fills.
 */
class ExitAppDialog {

    companion object {
        fun show(activity: Activity, nativeUnitId: String) {
            val content = activity.layoutInflater.inflate(R.layout.dialog_exit_app, null)
            val adPlace = content.findViewById<FrameLayout>(R.id.exit_ad_container)!!
            var shownAd: NativeAd? = null

            val dialog = AlertDialog.Builder(activity)
                .setView(content)
                .setPositiveButton(R.string.exit_app_yes) { _, _ -> activity.finishAffinity() }
                .setNegativeButton(R.string.dialog_cancel, null)
                .setOnDismissListener { shownAd?.destroy() }
                .show()

            val adHelper = AdHelper()
            adHelper.loadNativeAd(activity, nativeUnitId, object : AdHelper.NativeAdListener {
                override fun onNativeAdLoaded(nativeAd: NativeAd) {
                    if (!dialog.isShowing) {
                        nativeAd.destroy()
                        return
                    }
                    shownAd = nativeAd
                    val adView = activity.layoutInflater.inflate(R.layout.native_ad, adPlace, false) as NativeAdView
                    adHelper.bindNativeAd(
                        nativeAd, adView, AdHelper.NativeAdViewIds(
                            R.id.ad_media, R.id.ad_headline, R.id.ad_body, R.id.ad_call_to_action,
                            R.id.ad_icon, R.id.ad_price, R.id.ad_stars, R.id.ad_store, R.id.ad_advertiser
                        )
                    )
                    // Clearing the slot first means it holds a single ad view.
                    adPlace.removeAllViews()
                    adPlace.addView(adView)
                    adPlace.visibility = View.VISIBLE
                }
            })
        }
    }
}
