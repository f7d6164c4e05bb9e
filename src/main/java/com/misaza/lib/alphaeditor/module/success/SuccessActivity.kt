package com.misaza.lib.alphaeditor.module.success

import android.content.ActivityNotFoundException
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.widget.FrameLayout
import android.widget.Toast
import androidx.appcompat.widget.Toolbar
import app.helpers.AdHelper
import app.helpers.Analytics
import app.helpers.CrashHandler
import databinding.SuccessBinding
import com.bumptech.glide.Glide
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.AdSize
import com.google.android.gms.ads.AdView
import com.google.android.gms.ads.nativead.NativeAd
import com.google.android.gms.ads.nativead.NativeAdView
import com.misaza.lib.alphaeditor.AlphaEditorOptions
import com.misaza.lib.alphaeditor.IdRes
import com.misaza.lib.alphaeditor.LayoutRes
import com.misaza.lib.alphaeditor.MenuRes
import com.misaza.lib.alphaeditor.StringRes
import com.misaza.lib.alphaeditor.module.BaseActivity
import feedback.FeedbackSender

/**
 * Serves as its own click listener for all share buttons and for the preview thumbnail.
 */
class SuccessActivity : BaseActivity(), View.OnClickListener {

    /**
     * Set from the "options" extra in onCreate; setupAds and the rate dialog both dereference it
     * with !!, so a missing extra crashes onCreate.
     */
    private var options: AlphaEditorOptions? = null
    /**
     * Stays null when the "file_uri" extra is absent; share intents then carry a null stream, and
     * previewImage shows an error toast.
     */
    private var fileUri: Uri? = null
    private lateinit var binding: SuccessBinding
    /**
     * Kept so the ad can be destroyed when a new one replaces it and when the activity ends.
     */
    private var nativeAd: NativeAd? = null

    /**
     * Ids are checked one after another against IdRes constants; a view whose id matches none of
     * them does nothing.
     */
    override fun onClick(v: View) {
        val id = v.id
        if (id == IdRes.share_other) {
            // share with chooser
            shareWithChooser()
        } else if (id == IdRes.share_instagram) {
            // share to instagram
            shareToApp("Instagram", "com.instagram.android")
        } else if (id == IdRes.share_whatsapp) {
            // The first package is the direct target, and the others are offered next to it in a
            // chooser.
            shareToPackages("WhatsApp", arrayOf(
                "com.whatsapp",
                "com.whatsapp.w4b",
                "com.gbwhatsapp"
            ))
        } else if (id == IdRes.share_facebook) {
            // share to facebook
            shareToApp("Facebook", "com.facebook.katana")
        } else if (id == IdRes.share_twitter) {
            // share to twitter
            shareToApp("Twitter", "com.twitter.android")
        } else if (id == IdRes.share_signal) {
            // share to signal
            shareToApp("Signal", "org.thoughtcrime.securesms")
        } else if (id == IdRes.share_telegram) {
            // share to telegram
            shareToApp("Telegram", "org.telegram.messenger")
        } else if (id == IdRes.image_preview) {
            // preview the image in default apps
            previewImage()
        }
    }

    /**
     * A chooser is always shown, so no ActivityNotFoundException handling is needed here; the
     * event is logged with via "other".
     */
    private fun shareWithChooser() {
        val share = Intent(Intent.ACTION_SEND)
        share.setType("image/*")
        share.putExtra(Intent.EXTRA_STREAM, fileUri)
        startActivity(Intent.createChooser(share, "Share Image using"))
        Analytics.logEventWithParams(this, "alphaedt_success_share", Analytics.EventParams().putString("via", "other"))
    }

    /**
     * With three packages, opener targets packages[0], and intentArray has size 2, holding intents
     * for packages[1] and packages[2] at indexes 0 and 1.
     */
    private fun shareToPackages(appLabel: String, packages: Array<String>) {
        try {
            if (packages.size < 1) {
                // An empty array is turned into ActivityNotFoundException so it ends in the same
                // "app not installed" toast.
                throw ActivityNotFoundException()
            }
            val opener = Intent(Intent.ACTION_SEND)
                .setType("image/*")
                .putExtra(Intent.EXTRA_STREAM, fileUri)
                .setPackage(packages[0])
            if (packages.size == 1) {
                startActivity(opener)
                // Returning here means the share event below is logged only on the chooser path.
                return
            } else {
                // the remaining packages are offered next to the first one in a chooser
                val intentArray = arrayOfNulls<Intent>(packages.size - 1)
                for (i in 1 until packages.size) {
                    intentArray[i-1] = Intent(Intent.ACTION_SEND)
                        .setType("image/*")
                        .putExtra(Intent.EXTRA_STREAM, fileUri)
                        .setPackage(packages[i])
                }
                val selector = Intent.createChooser(opener, "Open in...")
                selector.putExtra(Intent.EXTRA_INITIAL_INTENTS, intentArray)
                startActivity(selector)
            }
            Analytics.logEventWithParams(this, "alphaedt_success_share", Analytics.EventParams().putString("via", appLabel))
        }
        catch (e: ActivityNotFoundException) {
            // The string resource is formatted with appLabel, so the toast names the app that is
            // missing.
            Toast.makeText(
                this,
                getString(StringRes.you_dont_have_app_installed).format(appLabel),
                Toast.LENGTH_SHORT
            ).show()
        }
    }

    /**
     * The intent is limited to one package; if that app is not installed, startActivity throws
     * ActivityNotFoundException, which skips the log and shows the toast instead.
     */
    private fun shareToApp(appLabel: String, packageName: String) {
        try {
            val share = Intent(Intent.ACTION_SEND).setType("image/*")
                .putExtra(Intent.EXTRA_STREAM, fileUri)
                .setPackage(packageName)
            startActivity(share)
            Analytics.logEventWithParams(this, "alphaedt_success_share", Analytics.EventParams().putString("via", appLabel))
        } catch (e: ActivityNotFoundException) {
            Toast.makeText(
                this,
                getString(StringRes.you_dont_have_app_installed).format(appLabel),
                Toast.LENGTH_SHORT
            ).show()
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        binding = SuccessBinding.inflate(layoutInflater)
        setContentView(binding.root)

        // This must come before setupAds, which reads ad settings from options.
        options = intent.getParcelableExtra("options")

        setupAds()

        // The !! throws if the layout has no view with this id.
        val toolbar = findViewById<Toolbar>(IdRes.toolbar)!!
        setSupportActionBar(toolbar)
        if (supportActionBar != null) {
            supportActionBar!!.setDisplayHomeAsUpEnabled(true)
            supportActionBar!!.setDisplayShowHomeEnabled(true)
            supportActionBar!!.setTitle(StringRes.title_success)
        }
        // The navigation button finishes without setting a result, unlike back (RESULT_OK) and the
        // home menu item (100).
        toolbar.setNavigationOnClickListener { finish() }

        binding.shareOther.setOnClickListener(this)
        binding.shareInstagram.setOnClickListener(this)
        binding.shareWhatsapp.setOnClickListener(this)
        binding.shareFacebook.setOnClickListener(this)
        binding.shareTwitter.setOnClickListener(this)
        binding.shareSignal.setOnClickListener(this)
        binding.shareTelegram.setOnClickListener(this)
        binding.imagePreview.setOnClickListener(this)

        fileUri = intent.getParcelableExtra("file_uri")
        if (fileUri != null) {
            // The thumbnail is decoded at 100x100, and the memory and disk caches are both
            // bypassed, so each load reads the file at fileUri again.
            Glide.with(applicationContext)
                .load(fileUri)
                .override(100, 100)
                .fitCenter()
                .dontAnimate()
                .skipMemoryCache(true)
                .diskCacheStrategy(DiskCacheStrategy.NONE)
                .into(binding.imagePreview)
        }

        // The app name, version, support email and every-N-times count come from options, and any
        // !! here fails if the extra was missing.
        FeedbackSender.showRateDialogIfNeeded(this, options!!.mAppName, options!!.mAppVersion, options!!.mSupportEmail, options!!.mShowRateDialogEachNTimes)
    }

    /**
     * A null Uri and any exception thrown while starting the viewer both end in the same "Error
     * Preview Image" toast; the exception is also passed to CrashHandler.
     */
    private fun previewImage() {
        if (fileUri == null) {
            Toast.makeText(
                this,
                "Error Preview Image",
                Toast.LENGTH_SHORT
            ).show()
        } else {
            try {
                val intent = Intent(Intent.ACTION_VIEW)
                intent.setDataAndType(fileUri, "image/*")
                // FLAG_ACTIVITY_NEW_TASK starts the viewer in its own task, separate from this
                // activity's.
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                startActivity(intent)
                Analytics.logEvent(this, "alphaedt_success_preview")
            } catch (e: Exception) {
                e.printStackTrace()
                CrashHandler.logError("Error preview final paste imageText", e)
                Toast.makeText(
                    this,
                    "Error Preview Image",
                    Toast.LENGTH_SHORT
                ).show()
            }
        }
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menuInflater.inflate(MenuRes.menu_success, menu)
        return true
    }

    /**
     * The home item returns result code 100 instead of RESULT_OK, so the caller can tell "go home"
     * apart from back; super is still called for every item.
     */
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        if (item.itemId == IdRes.action_home) {
            Analytics.logEvent(this, "alphaedt_success_gohome")
            setResult(100, intent)
            finish()
        }
        return super.onOptionsItemSelected(item)
    }

    /**
     * The event is logged and RESULT_OK is set before super, because the default back handling
     * finishes the activity.
     */
    override fun onBackPressed() {
        Analytics.logEvent(this, "alphaedt_success_goback")
        setResult(RESULT_OK, intent)
        super.onBackPressed()
    }

    /**
     * The held native ad is destroyed before the activity is torn down.
     */
    override fun onDestroy() {
        if (nativeAd != null) {
            nativeAd!!.destroy()
        }
        super.onDestroy()
    }

    /**
     * mSuccessPageUseBannerAd chooses between a banner and a native ad; if the matching unit id is
     * null or empty, the method returns and the container is left as it is.
     */
    private fun setupAds() {
        val useBannerAd: Boolean = options!!.mSuccessPageUseBannerAd
        val nativeAdUnitId: String? = options!!.mSuccessPageNativeUnitId
        val bannerAdUnitId: String? = options!!.mSuccessPageBannerUnitId
        if (useBannerAd) {
            if (bannerAdUnitId == null || bannerAdUnitId.isEmpty()) {
                return
            }
            val topAdContainer = findViewById<FrameLayout>(IdRes.ad_container)!!
            // Resource id 0 clears the container's background before the banner is shown.
            topAdContainer.setBackgroundResource(0)
            topAdContainer.visibility = View.VISIBLE

            val adView = AdView(this)
            adView.setAdSize(AdSize.MEDIUM_RECTANGLE)
            adView.setAdUnitId(bannerAdUnitId)

            // The container is cleared first, so only the new ad view is shown in it.
            topAdContainer.removeAllViews()
            topAdContainer.addView(adView)
            val adRequest = AdRequest.Builder().build()
            adView.loadAd(adRequest)
        } else {
            if (nativeAdUnitId == null || nativeAdUnitId.isEmpty()) {
                return
            }
            val adHelper = AdHelper()
            // Loading is asynchronous, and the callback fills the container only once an ad has
            // arrived.
            adHelper.loadNativeAd(this, nativeAdUnitId, object : AdHelper.NativeAdListener {
                override fun onNativeAdLoaded(ad: NativeAd) {
                    // release the previously shown native ad before replacing it
                    if (nativeAd != null) {
                        nativeAd!!.destroy()
                    }
                    nativeAd = ad

                    val topAdContainer = findViewById<FrameLayout>(IdRes.ad_container)!!
                    topAdContainer.visibility = View.VISIBLE

                    // The view is inflated with no parent because it is added to the container by
                    // hand below.
                    val adView = layoutInflater.inflate(LayoutRes.native_ad, null) as NativeAdView
                    adHelper.bindNativeAd(
                        ad, adView, AdHelper.NativeAdViewIds(
                            IdRes.ad_media, IdRes.ad_headline,
                            IdRes.ad_body, IdRes.ad_call_to_action,
                            IdRes.ad_icon, IdRes.ad_price,
                            IdRes.ad_stars, IdRes.ad_store,
                            IdRes.ad_advertiser
                        )
                    )

                    topAdContainer.removeAllViews()
                    topAdContainer.addView(adView)
                }
            })
        }
    }

    companion object
}
