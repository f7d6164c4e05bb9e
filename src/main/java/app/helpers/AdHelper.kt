/*
 * Loads AdMob interstitial, rewarded and native ads and fills a native ad layout, relaying SDK
 * callbacks to small listener interfaces. For full-screen ads, the load method attaches a
 * FullScreenContentCallback before handing the ad to the caller, so show, dismiss and show-failure
 * events reach the same listener whenever the caller later shows the ad. The native path runs from
 * loadNativeAd through deliverNativeAd to NativeAdListener, and the caller then passes the
 * received ad and a NativeAdViewIds to bindNativeAd. Interstitial and native load failures are
 * also reported to CrashHandler, while rewarded failures are only logged and passed to the
 * listener. The companion computes an anchored adaptive banner size from the screen width.
 */
package app.helpers

import android.app.Activity
import android.content.Context
import android.os.Build
import android.util.DisplayMetrics
import android.util.Log
import android.view.View
import android.widget.Button
import android.widget.ImageView
import android.widget.RatingBar
import android.widget.TextView
import com.google.android.gms.ads.AdError
import com.google.android.gms.ads.AdListener
import com.google.android.gms.ads.AdLoader
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.AdSize
import com.google.android.gms.ads.FullScreenContentCallback
import com.google.android.gms.ads.LoadAdError
import com.google.android.gms.ads.VideoController
import com.google.android.gms.ads.VideoOptions
import com.google.android.gms.ads.interstitial.InterstitialAd
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback
import com.google.android.gms.ads.nativead.MediaView
import com.google.android.gms.ads.nativead.NativeAd
import com.google.android.gms.ads.nativead.NativeAdOptions
import com.google.android.gms.ads.nativead.NativeAdView
import com.google.android.gms.ads.rewarded.RewardedAd
import com.google.android.gms.ads.rewarded.RewardedAdLoadCallback

class AdHelper {
    companion object {
        // Native ads arriving after the activity is gone are destroyed instead of delivered.
        private fun deliverNativeAd(
            activity: Activity,
            listener: NativeAdListener,
            nativeAd: NativeAd
        ) {
            if (activity.isDestroyed || activity.isFinishing || activity.isChangingConfigurations) {
                nativeAd.destroy()
                return
            }
            listener.onNativeAdLoaded(nativeAd)
        }

        /**
         * Converts the display width from pixels to dp before asking for the banner size, for
         * example 1080 px at density 2.75 gives 392.7, truncated to 392.
         */
        fun getAdaptiveBannerSize(activity: Activity): AdSize {
            val displayMetrics = DisplayMetrics()
            // From API 30 the activity's own display is read, and older versions fall back to the
            // window manager's default display.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                activity.display?.getMetrics(displayMetrics)
            } else {
                activity.windowManager.defaultDisplay.getMetrics(displayMetrics)
            }
            return AdSize.getCurrentOrientationAnchoredAdaptiveBannerAdSize(
                activity,
                (displayMetrics.widthPixels / displayMetrics.density).toInt()
            )
        }
    }

    /**
     * Holds the resource ids of the child views inside the NativeAdView layout, one per ad asset;
     * bindNativeAd looks each one up with findViewById on the ad view.
     */
    data class NativeAdViewIds(
        val adMedia: Int,
        val adHeadline: Int,
        val adBody: Int,
        val adCallToAction: Int,
        val adAppIcon: Int,
        val adPrice: Int,
        val adStars: Int,
        val adStore: Int,
        val adAdvertiser: Int
    )

    /**
     * onAdLoaded or onAdFailedToLoad fires once per load call, and the other three fire only after
     * the caller shows the loaded ad.
     */
    interface InterstitialListener {
        fun onAdLoaded(interstitialAd: InterstitialAd)
        fun onAdFailedToLoad(loadAdError: LoadAdError)
        fun onAdDismissed()
        fun onAdFailedToShow(adError: AdError)
        fun onAdShown()
    }

    /**
     * Each call sends a fresh AdRequest, and the loaded ad is handed to the listener rather than
     * stored here, so the caller owns showing it.
     */
    fun loadInterstitial(mContext: Context, adUnitId: String, listener: InterstitialListener) {
        val adRequest = AdRequest.Builder().build()

        InterstitialAd.load(
            mContext,
            adUnitId,
            adRequest,
            object : InterstitialAdLoadCallback() {
                override fun onAdLoaded(interstitialAd: InterstitialAd) {
                    Log.i("ADMOB_HELPER", "onAdLoaded")

                    // The callback is set before the ad reaches the listener, so its events are
                    // caught even if the caller shows the ad right away inside onAdLoaded.
                    interstitialAd.fullScreenContentCallback =
                        object : FullScreenContentCallback() {
                            override fun onAdDismissedFullScreenContent() {
                                Log.d("ADMOB_HELPER", "The ad was dismissed.")
                                listener.onAdDismissed()
                            }

                            override fun onAdFailedToShowFullScreenContent(adError: AdError) {
                                Log.d("ADMOB_HELPER", "The ad failed to show.")
                                listener.onAdFailedToShow(adError)
                            }

                            override fun onAdShowedFullScreenContent() {
                                Log.d("ADMOB_HELPER", "The ad was shown.")
                                listener.onAdShown()
                            }
                        }

                    listener.onAdLoaded(interstitialAd)
                }

                // The listener is told first, and only then is the failure formatted from its
                // domain, code and message, logged and sent to CrashHandler without a throwable.
                override fun onAdFailedToLoad(loadAdError: LoadAdError) {
                    Log.i("ADMOB_HELPER", loadAdError.message)
                    listener.onAdFailedToLoad(loadAdError)

                    val error =
                        String.format(
                            "domain: %s, code: %d, message: %s",
                            loadAdError.domain,
                            loadAdError.code,
                            loadAdError.message
                        )

                    Log.d("ADMOB_HELPER", "Failed to load interstitial ad with error$error")

                    CrashHandler.logError("Failed to load interstitial ad with error$error", null)
                }
            })
    }

    /**
     * Has the same shape as InterstitialListener and carries no reward event of its own.
     */
    interface RewardedListener {
        fun onAdLoaded(rewardedAd: RewardedAd)
        fun onAdFailedToLoad(loadAdError: LoadAdError)
        fun onAdDismissed()
        fun onAdFailedToShow(adError: AdError)
        fun onAdShown()
    }

    /**
     * Works like loadInterstitial, but a load failure is only logged and passed to the listener
     * and is not reported to CrashHandler.
     */
    fun loadRewarded(mContext: Context, adUnitId: String, listener: RewardedListener) {
        val adRequest = AdRequest.Builder().build()

        RewardedAd.load(
            mContext,
            adUnitId,
            adRequest,
            object : RewardedAdLoadCallback() {
                override fun onAdLoaded(rewardedAd: RewardedAd) {
                    rewardedAd.fullScreenContentCallback =
                        object : FullScreenContentCallback() {
                            override fun onAdDismissedFullScreenContent() {
                                Log.d("ADMOB_HELPER", "Ad was dismissed.")
                                listener.onAdDismissed()
                            }

                            override fun onAdFailedToShowFullScreenContent(adError: AdError) {
                                Log.d("ADMOB_HELPER", "Ad failed to show.")
                                listener.onAdFailedToShow(adError)
                            }

                            override fun onAdShowedFullScreenContent() {
                                Log.d("ADMOB_HELPER", "Ad was shown.")
                                listener.onAdShown()
                            }
                        }

                    Log.d("ADMOB_HELPER", "Ad was loaded.")
                    listener.onAdLoaded(rewardedAd)
                }

                override fun onAdFailedToLoad(loadAdError: LoadAdError) {
                    Log.d("ADMOB_HELPER", loadAdError.message)
                    listener.onAdFailedToLoad(loadAdError)
                }
            })
    }

    /**
     * Registers each asset view on adView, fills it from the ad and hides assets the ad lacks. The
     * layout must hold a MediaView at ids.adMedia and a TextView at ids.adHeadline, and the ad
     * must have media content, because the casts and !! throw otherwise. Views for other present
     * assets must be of the cast types.
     */
    fun bindNativeAd(nativeAd: NativeAd, adView: NativeAdView, ids: NativeAdViewIds) {
        adView.mediaView = adView.findViewById<View>(ids.adMedia) as MediaView

        adView.headlineView = adView.findViewById(ids.adHeadline)

        adView.bodyView = adView.findViewById(ids.adBody)

        adView.callToActionView = adView.findViewById(ids.adCallToAction)

        adView.iconView = adView.findViewById(ids.adAppIcon)

        adView.priceView = adView.findViewById(ids.adPrice)

        adView.starRatingView = adView.findViewById(ids.adStars)

        adView.storeView = adView.findViewById(ids.adStore)

        adView.advertiserView = adView.findViewById(ids.adAdvertiser)

        (adView.headlineView as TextView).text = nativeAd.headline

        adView.mediaView?.mediaContent = nativeAd.mediaContent!!

        // Missing text assets become INVISIBLE and keep their space in the layout, while a missing
        // icon below is made GONE and collapses.
        if (nativeAd.body == null) {
            adView.bodyView?.visibility = View.INVISIBLE
        } else {
            adView.bodyView?.visibility = View.VISIBLE
            (adView.bodyView as TextView).text = nativeAd.body
        }

        if (nativeAd.callToAction == null) {
            adView.callToActionView?.visibility = View.INVISIBLE
        } else {
            adView.callToActionView?.visibility = View.VISIBLE
            (adView.callToActionView as Button).text = nativeAd.callToAction
        }

        if (nativeAd.icon == null) {
            adView.iconView?.visibility = View.GONE
        } else {
            (adView.iconView as ImageView).setImageDrawable(
                nativeAd.icon?.drawable
            )
            adView.iconView?.visibility = View.VISIBLE
        }

        if (nativeAd.price == null) {
            adView.priceView?.visibility = View.INVISIBLE
        } else {
            adView.priceView?.visibility = View.VISIBLE
            (adView.priceView as TextView).text = nativeAd.price
        }

        if (nativeAd.store == null) {
            adView.storeView?.visibility = View.INVISIBLE
        } else {
            adView.storeView?.visibility = View.VISIBLE
            (adView.storeView as TextView).text = nativeAd.store
        }

        if (nativeAd.starRating == null) {
            adView.starRatingView?.visibility = View.INVISIBLE
        } else {
            (adView.starRatingView as RatingBar).rating = nativeAd.starRating!!.toFloat()
            adView.starRatingView?.visibility = View.VISIBLE
        }

        if (nativeAd.advertiser == null) {
            adView.advertiserView?.visibility = View.INVISIBLE
        } else {
            (adView.advertiserView as TextView).text = nativeAd.advertiser
            adView.advertiserView?.visibility = View.VISIBLE
        }

        // Called only after every asset view has been assigned and filled, so the ad is attached
        // to a fully set-up view.
        adView.setNativeAd(nativeAd)

        val vc = nativeAd.mediaContent!!.videoController

        // The video lifecycle callback is attached only when the media content actually has video.
        if (vc.hasVideoContent()) {
            vc.videoLifecycleCallbacks =
                object : VideoController.VideoLifecycleCallbacks() {
                    override fun onVideoEnd() {
                        super.onVideoEnd()
                    }
                }
        }
    }

    /**
     * Receives an ad only when it loads while the activity is still alive, and has no failure
     * callback, so a failed load produces no call here.
     */
    interface NativeAdListener {
        fun onNativeAdLoaded(nativeAd: NativeAd)
    }

    /**
     * adUnitId must be non-null, because the !! throws before any request is made. Each call
     * builds a new AdLoader and requests one ad.
     */
    fun loadNativeAd(
        activity: Activity,
        adUnitId: String?,
        listener: NativeAdListener
    ) {
        val builder = AdLoader.Builder(activity, adUnitId!!)

        builder.forNativeAd { ad ->
            deliverNativeAd(
                activity = activity,
                listener = listener,
                nativeAd = ad
            )
        }

        // Video in native ads starts muted, and the AdChoices icon is placed in the top-right
        // corner.
        val videoOptions = VideoOptions.Builder().setStartMuted(true).build()

        val adOptions =
            NativeAdOptions.Builder().setVideoOptions(videoOptions)
                .setAdChoicesPlacement(NativeAdOptions.ADCHOICES_TOP_RIGHT).build()

        builder.withNativeAdOptions(adOptions)

        val adLoader = builder
            .withAdListener(object : AdListener() {
                // A failure is only logged and sent to CrashHandler; the NativeAdListener is not
                // notified.
                override fun onAdFailedToLoad(loadAdError: LoadAdError) {
                    val error =
                        String.format(
                            "domain: %s, code: %d, message: %s",
                            loadAdError.domain,
                            loadAdError.code,
                            loadAdError.message
                        )

                    Log.d("ADMOB_HELPER", "Failed to load native ad with error$error")

                    CrashHandler.logError("Failed to load native ad with error$error", null)
                }
            })
            .build()

        adLoader.loadAd(AdRequest.Builder().build())
    }
}
