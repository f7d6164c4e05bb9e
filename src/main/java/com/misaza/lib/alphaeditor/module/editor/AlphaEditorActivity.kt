/*
 * Hosts an image editor: it builds an AlphaEditorView over a background loaded from a URI or drawn
 * as a checkerboard. It turns toolbar taps, picker and cropper results, the text screen, emoji
 * taps and the sticker fragment into layers on that view. URI copying runs on two single-thread
 * executors and hands back to the main thread, where Glide decodes and the view takes the bitmap.
 * Tools stay disabled and the view hidden until applyBitmap runs. Saving goes from a confirm
 * dialog to an optional pre-save activity, then SaveImageTask, then a success screen or a direct
 * result to the caller.
 */
package com.misaza.lib.alphaeditor.module.editor

import android.app.Dialog
import android.app.ProgressDialog
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.BitmapShader
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Shader
import android.graphics.drawable.Drawable
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.preference.PreferenceManager
import android.util.DisplayMetrics
import android.util.Log
import android.view.View
import android.view.ViewGroup
import android.view.ViewTreeObserver
import android.view.Window
import android.widget.Button
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.RelativeLayout
import android.widget.Toast
import androidx.activity.result.ActivityResult
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AlertDialog
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.GridLayoutManager
import com.bumptech.glide.Glide
import com.bumptech.glide.load.DataSource
import com.bumptech.glide.load.DecodeFormat
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.bumptech.glide.load.engine.GlideException
import com.bumptech.glide.request.RequestListener
import com.bumptech.glide.request.RequestOptions
import com.bumptech.glide.request.target.CustomTarget
import com.bumptech.glide.request.target.Target
import com.bumptech.glide.request.transition.Transition
import com.google.android.gms.ads.AdError
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.AdView
import com.google.android.gms.ads.LoadAdError
import com.google.android.gms.ads.interstitial.InterstitialAd
import com.google.android.gms.ads.rewarded.RewardItem
import com.google.android.gms.ads.rewarded.RewardedAd
import com.google.firebase.remoteconfig.FirebaseRemoteConfig
import com.getkeepsafe.taptargetview.TapTarget
import com.getkeepsafe.taptargetview.TapTargetView
import com.misaza.lib.alphaeditor.AlphaEditorOptions
import com.misaza.lib.alphaeditor.R
import com.misaza.lib.alphaeditor.module.BaseActivity
import com.misaza.lib.alphaeditor.module.addtext.TextActivity
import com.misaza.lib.alphaeditor.module.success.SuccessActivity
import com.misaza.lib.cropperhub.ImageCropperHub
import com.misaza.lib.cropperhub.ImagePickerUtils
import com.misaza.lib.cropperhub.R as CropperR
import com.misaza.lib.emojicon.EmojiconGridFragment
import com.xw.repo.BubbleSeekBar
import config.EditorConfig
import databinding.AlphaEditorBinding
import solleto.GridSpacingItemDecoration
import emoji.Emojicon
import app.image.GifHelper
import helpers.RewardedAdDialog
import app.sticker.FloatPoint
import app.sticker.LabeledText
import app.sticker.Sticker
import app.sticker.TextLayer
import permission.R as PermissionR
import app.raldavio.StickerPackFragment
import app.raldavio.StickerTabsFragment
import app.helpers.AdHelper
import app.helpers.Analytics
import app.helpers.Analytics.EventParams
import app.helpers.CrashHandler
import app.helpers.Dimens
import app.helpers.ElapsedTimer
import app.helpers.FileHelper
import app.helpers.PermissionUtils
import app.helpers.Prefs
import java.io.File
import java.util.Arrays
import java.util.Comparator
import java.util.Objects
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

open class AlphaEditorActivity : BaseActivity(), View.OnClickListener,
    EmojiconGridFragment.EmojiconListener, BubbleSeekBar.OnProgressChangedListener {
    /**
     * Hidden in applyBitmap once the background is on screen. It is nullable because it comes from
     * findViewById.
     */
    private var progressBar: ProgressBar? = null
    /**
     * Display height in pixels, set in onCreate. With screenWidth it caps bitmapSize and the Glide
     * override used for backgrounds when animation is supported.
     */
    private var screenHeight = 0
    /**
     * Set only by the interstitial load callbacks. It is cleared on dismiss, on failure to load
     * and on failure to show, and showInterstitialAd does nothing while it is null.
     */
    var interstitialAd: InterstitialAd? = null
    /**
     * Loaded rewarded ad for sticker packs. Null means none is ready, so showRewardedSticker
     * returns false and no reward reaches the fragment.
     */
    private var rewardedStickerAd: RewardedAd? = null
    lateinit var editorView: AlphaEditorView
    // temp file if bg is uri
    private var bgTempFile: File? = null
    /**
     * Quality value passed to SaveImageTask. It is parsed in onCreate from the "image_quality"
     * preference string, which defaults to "90"; the stored string must be an integer or toInt
     * throws.
     */
    private var imageQuality = 0
    lateinit var options: AlphaEditorOptions
    private lateinit var binding: AlphaEditorBinding
    /**
     * Started in onCreate. Its elapsed seconds go into the begin-failure, go-back, success and
     * save-failure analytics events.
     */
    lateinit var elapsedTime: ElapsedTimer
    /**
     * Last URI returned by the photo picker. It is kept so onRequestPermissionsResult can decode
     * it once the read permission for request 201 is granted.
     */
    private var pendingUri: Uri? = null
    private var editorName = ""
    /**
     * Counts rewards earned from sticker-pack ads while this editor is open. It is reported as
     * unlocked_pack_during_edit_counter in the success event.
     */
    var unlockedPackCounter = 0
    /**
     * Launcher for SuccessActivity, registered in onCreate because result launchers must be
     * registered before the activity reaches the started state.
     */
    private var successLauncher: ActivityResultLauncher<Intent>? = null
    /**
     * Stays null unless the options name a pre-save activity. launchPreSave treats null as "no
     * pre-save step", and confirmSave then saves directly.
     */
    private var preSaveLauncher: ActivityResultLauncher<Intent>? = null
    /**
     * Values returned by the pre-save activity, copied into the SuccessActivity intent by
     * saveImage. They stay null and false when no pre-save step ran.
     */
    var preSaveResultString: String? = null
    var preSaveResultFlag = false
    /**
     * Analytics event name logged with every cropper result. It is set again before each cropper
     * launch from the add tile or the tutorial.
     */
    var cropDoneEvent = "alphaedt_cuts_crop_done"
    /**
     * Set when SuccessActivity returns RESULT_OK. Go-back events report it, so leaving after a
     * successful save can be told apart from leaving without one.
     */
    private var alreadySaved = false
    /**
     * Filled in onCreate from the remote config key unlock_emoji_sticker_pack_duration.
     */
    var unlockDuration: Long = 1
    private var rewardedGifAd: RewardedAd? = null
    /**
     * True while the tap-target tutorial is on screen; onBackPressed ignores back presses during
     * that time.
     */
    private var tutorialRunning = false
    private var stickerTabsFragment: StickerTabsFragment? = null
    /**
     * Set by the rewarded GIF ad's reward callback. Once it is true, shouldShowMaxGifDialog
     * returns false, and the ad's dismiss handler shows the unsupported-save toast.
     */
    var rewardEarned = false
    /**
     * Built once in onCreate with destination paths, ad units and the result callback.
     * startCropperHub only calls start() on it, so it cannot be used before onCreate has run.
     */
    private lateinit var cropperHub: ImageCropperHub.Builder

    /**
     * Target size for decoded photo layers. It is the screen size, unless the original background
     * is smaller than the screen in both dimensions; then the background's own size is used.
     * Example: a 1080x2280 screen with an 800x600 background gives 800x600. With a 2000x600
     * background the width test fails and 1080x2280 is used. editorView must already be
     * initialized.
     */
    val bitmapSize: FloatPoint
        get() {
            var sw = screenWidth
            var sh = screenHeight
            if (sw > editorView.oriBitmapWidth && screenHeight > editorView.oriBitmapHeight) {
                sw = editorView.oriBitmapWidth
                sh = editorView.oriBitmapHeight
            }
            return FloatPoint(sw.toFloat(), sh.toFloat())
        }
    /**
     * Read from the "ask_before_leave" preference, default true. When it is false, back exits
     * without the confirmation dialog.
     */
    private var askBeforeLeave = false
    private var screenWidth = 0
    /**
     * Saved cut images shown in the cuts grid, newest first. The list is reloaded from disk in
     * every onResume.
     */
    private var cutItems = ArrayList<LabeledText>()
    private var cutsAdapter: ImageAdapter? = null
    /**
     * Flags for which tool panel is open. After updateToolbarSelection at most one is true, and
     * hideOptionPanels clears all four.
     */
    private var faceOptionVisible = false
    private var emojiOptionVisible = false
    private var stickerOptionVisible = false
    private var filterOptionVisible = false
    /**
     * Created lazily by showRewardedGifLimit and reused after that. It is dismissed in onPause and
     * in onDestroy.
     */
    private var maxGifLimitHelper: RewardedAdDialog<Void>? = null
    /**
     * Each single-thread executor runs its file copies one at a time, in submission order, off the
     * main thread. Both are shut down in onDestroy.
     */
    private var bgExecutor: ExecutorService = Executors.newSingleThreadExecutor()
    private var imageExecutor: ExecutorService = Executors.newSingleThreadExecutor()
    /**
     * Passed to SaveImageTask, and dismissed in onDestroy if it is showing.
     */
    private var progressDialog: ProgressDialog? = null
    /**
     * Callbacks handed to StickerTabsFragment. They route ad requests to this activity's rewarded
     * sticker ad and turn a chosen sticker into a layer.
     */
    private val fragmentCallbacks: StickerPackFragment.StickerPackCallback =
        object : StickerPackFragment.StickerPackCallback {
            // Reloads the rewarded sticker ad when the fragment cancels an ad flow, provided a
            // unit ID is configured.
            override fun cancelAd() {
                val unitId = options.mRewardedStickerPackUnitId
                if (unitId != null) {
                    loadRewardedStickerAd(unitId)
                }
            }

            // Returns true only when an ad was already loaded and show was called on it.
            override fun showAd(callback: StickerPackFragment.RewardListener): Boolean {
                return showRewardedSticker(callback)
            }

            // Closes any open tool panel and logs the choice with "@" removed from the pack, item
            // and path values. It then loads the sticker from assets with disk and memory caching
            // off and ARGB_8888 decoding.
            override fun onStickerSelected(packName: String?, filePath: String?, label: String?) {
                hideOptionPanels()
                Analytics.logEventWithParams(
                    this@AlphaEditorActivity,
                    "alphaedt_sticker_add",
                    EventParams()
                        .putString("pack_name", packName?.replace("@", ""))
                        .putString("item_name", label?.replace("@", ""))
                        .putString("item_path", filePath?.replace("@", ""))
                )
                // Sticker paths are relative to the stickers folder in assets. The same URL string
                // is stored with the layer through addStickerLayer.
                val url = "file:///android_asset/stickers/$filePath"
                Glide.with(applicationContext)
                    .asBitmap()
                    .load(Uri.parse(url))
                    .apply(
                        RequestOptions()
                            .format(DecodeFormat.PREFER_ARGB_8888)
                            .diskCacheStrategy(DiskCacheStrategy.NONE)
                            .skipMemoryCache(true)
                    )
                    .listener(object : RequestListener<Bitmap> {
                        override fun onLoadFailed(
                            e: GlideException?,
                            model: Any?,
                            target: Target<Bitmap>,
                            isFirstResource: Boolean
                        ): Boolean {
                            // Returning false lets Glide carry on with its normal failure
                            // handling, so no layer is added.
                            return false
                        }

                        override fun onResourceReady(
                            resource: Bitmap,
                            model: Any,
                            target: Target<Bitmap>?,
                            dataSource: DataSource,
                            isFirstResource: Boolean
                        ): Boolean {
                            if (resource != null) {
                                // runOnUiThread keeps the view change on the main thread, whatever
                                // thread Glide calls back on. Returning false afterward leaves the
                                // resource to Glide's own target as usual.
                                runOnUiThread { editorView.addStickerLayer(resource, url) }
                            }
                            return false
                        }
                    })
                    .submit()
            }
        }

    interface Callback

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        binding = AlphaEditorBinding.inflate(layoutInflater)
        setContentView(binding.root)

        elapsedTime = ElapsedTimer()

        // Options come from the "options" extra. Without it, defaults built from this context are
        // used, and validate() decides whether the editor can start.
        val optionsFromIntent = intent.getParcelableExtra<AlphaEditorOptions?>("options")
        options = optionsFromIntent ?: AlphaEditorOptions(this)
        try {
            options.validate()

            // This name becomes a default parameter on every later analytics event; onResume sets
            // it again after onDestroy of another instance may have cleared it.
            editorName = if (options.mShowAnimatedOptions) {
                "alpha_editor_anim"
            } else {
                "alpha_editor"
            }

            Analytics.setDefaultEventParams(this, EventParams().putString("editor_name", editorName))
            Analytics.logEvent(this, "alphaedt_begin")
        } catch (e: IllegalArgumentException) {
            // On invalid options both the begin and failed events are logged. The activity then
            // finishes before any view, ad or executor work starts.
            Analytics.logEvent(this, "alphaedt_begin")
            Analytics.logEventWithParams(
                this,
                "alphaedt_failed",
                EventParams().putLong(
                    "elapsed_time",
                    elapsedTime.getElapsedSeconds()
                )
                    .putString("reason", "failed_init_option_null")
            )
            CrashHandler.logError("Not pass alpha editor options validation", e)
            Toast.makeText(this, R.string.invalid_options, Toast.LENGTH_SHORT).show()
            finish()
            return
        }

        // Everything from here on assumes the options passed validation.
        initBaseActivity()
        // Restoring before the background load lets decodeBgUri reuse a file copied before
        // recreation instead of copying the URI again.
        restoreBgTempFile(savedInstanceState)

        val sp = PreferenceManager.getDefaultSharedPreferences(this)
        val imageQualityString = sp.getString("image_quality", "90")
        imageQuality = imageQualityString!!.toInt()

        val firebaseRemoteConfig = FirebaseRemoteConfig.getInstance()
        firebaseRemoteConfig.setDefaultsAsync(R.xml.remote_config_defaults)
        unlockDuration = firebaseRemoteConfig.getLong("unlock_emoji_sticker_pack_duration")

        // loadAds looks up the banner container, so it needs the content view set above.
        loadAds()

        askBeforeLeave = PreferenceManager.getDefaultSharedPreferences(this)
            .getBoolean("ask_before_leave", true)

        // The full display size feeds bitmapSize and the background override, so it must be read
        // before loadBackground.
        val displayMetrics = DisplayMetrics()
        windowManager.defaultDisplay.getMetrics(displayMetrics)

        screenHeight = displayMetrics.heightPixels
        screenWidth = displayMetrics.widthPixels

        progressBar = findViewById(R.id.progress_bar)
        val editorContainer = findViewById<RelativeLayout>(R.id.editor_container)!!

        binding.btnFace.setOnClickListener(this)
        binding.btnPhoto.setOnClickListener(this)
        binding.btnEmoji.setOnClickListener(this)
        binding.btnSticker.setOnClickListener(this)
        binding.btnText.setOnClickListener(this)
        binding.btnGif.setOnClickListener(this)
        binding.btnDelete.setOnClickListener(this)
        binding.btnEdit.setOnClickListener(this)
        binding.btnCopy.setOnClickListener(this)
        binding.btnFlip.setOnClickListener(this)
        binding.btnFilter.setOnClickListener(this)
        binding.btnSendBackward.setOnClickListener(this)
        binding.btnUndo.setOnClickListener(this)
        binding.btnSave.setOnClickListener(this)

        // Tool buttons stay disabled until applyBitmap runs, so no layer can be added before the
        // background exists. The context buttons are controlled separately through
        // updateButtonVisibility.
        binding.btnFace.isEnabled = false
        binding.btnPhoto.isEnabled = false
        binding.btnEmoji.isEnabled = false
        binding.btnSticker.isEnabled = false
        binding.btnText.isEnabled = false
        binding.btnGif.isEnabled = false
        binding.btnSave.isEnabled = false

        // A long press on delete sends the touched layer backward instead of deleting it.
        binding.btnDelete.setOnLongClickListener { v: View? ->
            editorView.sendBackward()
            true
        }

        // initEditorView is open so a subclass can supply its own view. It must assign editorView
        // before the id and listener lines below use it.
        initEditorView()
        editorView.id = R.id.alpha_editor_view
        // The view reports layer changes (the sliders follow the selected layer) and which context
        // buttons to show. It also asks for the size new photos are decoded at.
        editorView.setListener(object : AlphaEditorView.EditorListener {
            override fun onLayersChanged() {
                refreshSeekBars()
            }

            override fun onButtonStateChanged(button: String, enabled: Boolean) {
                updateButtonVisibility(button, enabled)
            }

            override fun getTargetSize(): FloatPoint {
                return bitmapSize
            }
        })
        // Kept invisible until applyBitmap gives it a background.
        editorView.visibility = View.INVISIBLE
        editorContainer.addView(
            editorView,
            ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT
            )
        )

        // Tapping the canvas closes any open tool panel.
        editorView.setOnClickListener { v: View? ->
            hideOptionPanels()
        }

        // The work may finish on another thread, but the resulting bitmap always reaches
        // applyBitmap on the main thread.
        loadBackground()

        // Columns are sized to fit 70 dp thumbnails across the screen. The decoration gets the
        // same column count, a spacing of 18 and edge spacing switched on.
        val numberOfColumns = calculateColumns(this, 70)
        binding.rvCuts.layoutManager = GridLayoutManager(this, numberOfColumns)
        binding.rvCuts.addItemDecoration(
            GridSpacingItemDecoration(
                numberOfColumns,
                18,
                true
            )
        )

        // type 0 is the add button, the other items are saved cuts
        val onItemClickListener = object : ImageAdapter.OnItemClickListener {
            // The add tile opens the cropper. Any other tile adds that saved cut as a CUTS layer,
            // looked up by position in cutItems.
            override fun onItemClick(itemView: View?, position: Int, type: Int) {
                if (type == ImageAdapter.TYPE_ADD) {
                    Analytics.logEvent(this@AlphaEditorActivity, "alphaedt_cuts_crop_open")
                    cropDoneEvent = "alphaedt_cuts_crop_done"
                    startCropperHub()
                } else {
                    val item = cutItems[position]
                    editorView.addPathAsLayer(item.path, Sticker.StickerType.CUTS)
                }
            }
        }
        val onItemLongClickListener = object : ImageAdapter.OnItemLongClickListener {
            // A long press on a saved cut opens the delete dialog and consumes the event; on the
            // add tile it returns false.
            override fun onItemLongClick(itemView: View?, position: Int, type: Int): Boolean {
                if (type == ImageAdapter.TYPE_ADD) return false
                val item = cutItems[position]
                showCutDialog(item, position)
                return true
            }
        }

        cutsAdapter = ImageAdapter(this, onItemClickListener, onItemLongClickListener)
        binding.rvCuts.adapter = cutsAdapter

        binding.seekBrightness.setOnProgressChangedListener(this)
        binding.seekContrast.setOnProgressChangedListener(this)
        binding.seekSaturation.setOnProgressChangedListener(this)
        binding.seekHue.setOnProgressChangedListener(this)

        // GIF tools are shown only in animated mode.
        binding.layoutGif.visibility = if (options.mShowAnimatedOptions) View.VISIBLE else View.GONE

        // The cropper writes cuts into the same folder loadCutItems reads, so new cuts appear in
        // the grid on the next onResume.
        cropperHub = ImageCropperHub.with(this)
            .enableBgEraser()
            .enableAutoBgEraser()
            .enableAutoFaceCrop()
            .setBgEraserDestPath(options.mCutsDestPath)
            .setBgEraserDestPrefixName(options.mCutsDestPrefixName)
            .setCaldaVelDestPath(options.mCutsDestPath)
            .setCaldaVelDestPrefixName(options.mCutsDestPrefixName)
            .setCropperHubBannerUnitId(options.mCropperBannerUnitId)
            .setBgEraserUnitIds(
                options.mBgEraserBannerUnitId,
                options.mBgEraserInterstitialUnitId
            )
            .setCaldaVelUnitIds(
                options.mCaldaVelBannerUnitId,
                options.mCaldaVelInterstitialUnitId,
                options.mCaldaVelBannerPlacement
            )
            .setCropperOutputSize(
                options.mCropperOutputWidth,
                options.mCropperOutputHeight
            )
            .setAutoFaceCutOptions(options.mAutoFaceCutOptions)
            .setResultCallback { croppedFile: File?, type: Int, result: ImageCropperHub.CropResult? ->
                when (result) {
                    ImageCropperHub.CropResult.SUCCESS -> {
                        Analytics.logEventWithParams(
                            this,
                            cropDoneEvent,
                            EventParams()
                                .putString("status", ImageCropperHub.CropResult.SUCCESS.name)
                                .putString("crop_type", cropTypeName(type))
                        )
                        // The crop type decides how the result becomes a layer. 99 decodes the
                        // file like a picked photo. 1 and 2 add a PHOTO layer that differs only in
                        // the last flag. 3 to 6 add a CUTS layer, and any other type adds nothing.
                        // croppedFile must be non-null on success for the !! calls.
                        when (type) {
                            99 -> {
                                decodeUriAsync(Uri.fromFile(croppedFile))
                            }

                            1 -> {
                                editorView.addFileAsLayer(croppedFile!!, Sticker.StickerType.PHOTO, false)
                            }

                            2 -> {
                                editorView.addFileAsLayer(croppedFile!!, Sticker.StickerType.PHOTO, true)
                            }

                            3, 4, 5, 6 -> {
                                editorView.addFileAsLayer(croppedFile!!, Sticker.StickerType.CUTS, false)
                            }
                        }
                    }

                    // A failure shows a toast; a cancel is only logged.
                    ImageCropperHub.CropResult.FAILED -> {
                        Analytics.logEventWithParams(
                            this,
                            cropDoneEvent,
                            EventParams().putString("status", ImageCropperHub.CropResult.FAILED.name)
                        )
                        Toast.makeText(this, getResources().getString(R.string.failed_to_save), Toast.LENGTH_LONG)
                            .show()
                    }

                    ImageCropperHub.CropResult.CANCELED -> {
                        Analytics.logEventWithParams(
                            this,
                            cropDoneEvent,
                            EventParams().putString("status", ImageCropperHub.CropResult.CANCELED.name)
                        )
                    }

                    else -> {
                    }
                }
            }

        // Result code 100 passes the data up and closes the editor. RESULT_OK also passes the data
        // up as code 100, but keeps the editor open and marks the work as saved. Other codes are
        // ignored.
        successLauncher = registerForActivityResult(
            ActivityResultContracts.StartActivityForResult()
        ) { result: ActivityResult ->
            if (result.resultCode == 100) {
                setResult(100, result.data)
                exitEditor()
            } else if (result.resultCode == RESULT_OK) {
                setResult(100, result.data)
                alreadySaved = true
            }
        }
        // Registered only when a pre-save activity is configured. An OK result with data stores
        // the two returned values and continues straight into performSave. A cancel or empty
        // result leaves the image unsaved.
        if (options.mPreSaveActivityNameToOpen != null) {
            preSaveLauncher = registerForActivityResult(
                ActivityResultContracts.StartActivityForResult()
            ) { result: ActivityResult ->
                if (result.resultCode == RESULT_OK && result.data != null) {
                    preSaveResultString =
                        result.data!!.getStringExtra("pre_save_activity_result_1_string")
                    preSaveResultFlag =
                        result.data!!.getBooleanExtra("pre_save_activity_result_2_boolean", false)
                    performSave()
                }
            }
        }

        // The fragment receives the callbacks above. replace() puts a fresh fragment into the
        // container on each onCreate.
        stickerTabsFragment = StickerTabsFragment.newInstance(fragmentCallbacks)

        supportFragmentManager
            .beginTransaction()
            .replace(R.id.sticker_fragment_container, stickerTabsFragment!!)
            .commit()
    }

    /**
     * Open dialogs are dismissed before the window goes away. The executors stop taking new work,
     * but tasks already queued still run; setBgWithGlide checks whether the activity is destroyed
     * for that reason.
     */
    override fun onDestroy() {
        if (progressDialog != null && progressDialog!!.isShowing) {
            progressDialog!!.dismiss()
        }
        if (maxGifLimitHelper != null) {
            maxGifLimitHelper!!.dismiss()
        }
        bgExecutor.shutdown()
        imageExecutor.shutdown()
        // Cleared here and set again in onCreate and onResume, so the editor name is a default
        // parameter only while an editor is in use.
        Analytics.clearDefaultEventParams(this)
        super.onDestroy()
    }

    public override fun onPause() {
        super.onPause()
        // The rewarded dialog is dismissed whenever the activity leaves the foreground.
        if (maxGifLimitHelper != null) {
            maxGifLimitHelper!!.dismiss()
        }
    }

    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<String>,
        grantResults: IntArray
    ) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // 201 is the request code passed to PermissionUtils.GrantResultChecker.checkOrRequest when a picked uri was
        // unreadable.
        if (requestCode == 201) {
            // Decoding resumes only when a URI is pending and the first permission was granted.
            // Anything else shows the denied toast and logs a go-back event.
            if (pendingUri != null && grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                decodeUriAsync(pendingUri!!)
            } else {
                Toast.makeText(this, PermissionR.string.permission_denied, Toast.LENGTH_LONG).show()
                Analytics.logEventWithParams(
                    this,
                    "cropperhub_goback",
                    EventParams().putString("reason", "permission_denied")
                )
            }
        }
    }

    /**
     * Reloads the cuts from disk on every resume so cuts made in the cropper show up. onCreate
     * must have created cutsAdapter first.
     */
    override fun onResume() {
        super.onResume()
        cutItems = loadCutItems()
        cutsAdapter!!.setImages(cutItems)
        Analytics.setDefaultEventParams(this, EventParams().putString("editor_name", editorName))
    }

    /**
     * Only the background temp file survives recreation here.
     */
    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        if (bgTempFile != null) {
            outState.putSerializable("bgTempFile", bgTempFile)
        }
    }

    /**
     * A null bundle means a fresh start, so bgTempFile stays null and decodeBgUri copies the URI.
     * On API 33 and later the typed getSerializable overload is used.
     */
    private fun restoreBgTempFile(bundle: Bundle?) {
        if (bundle == null) return

        bgTempFile = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            bundle.getSerializable("bgTempFile", File::class.java)
        } else {
            bundle.getSerializable("bgTempFile") as File?
        }
    }

    /**
     * Back is handled in order. It is ignored during the tutorial and otherwise first closes an
     * open panel. After that it exits directly or through the confirm dialog, depending on
     * askBeforeLeave.
     */
    override fun onBackPressed() {
        if (tutorialRunning) {
            return
        }
        if (hideOptionPanels()) {
            return
        }
        if (!askBeforeLeave) {
            Analytics.logEventWithParams(
                this, "alphaedt_goback", EventParams().putLong(
                    "elapsed_time",
                    elapsedTime.getElapsedSeconds()
                ).putBoolean("already_success_save", alreadySaved)
            )
            exitEditor()
            return
        }
        showExitDialog()
    }

    /**
     * Dispatch by view id. The face, emoji, sticker and filter tools toggle their panels; the rest
     * act on the view or open another screen.
     */
    override fun onClick(v: View) {
        if (v.id == R.id.btn_face) {
            updateToolbarSelection(binding.btnFace, EditorConfig.EditorTool.FACE)
        } else if (v.id == R.id.btn_photo) {
            photoAddLayerIntent()
        } else if (v.id == R.id.btn_emoji) {
            updateToolbarSelection(binding.btnEmoji, EditorConfig.EditorTool.EMOJI)
        } else if (v.id == R.id.btn_sticker) {
            updateToolbarSelection(binding.btnSticker, EditorConfig.EditorTool.STICKER)
        } else if (v.id == R.id.btn_text) {
            editorAddTextLayerIntent()
        } else if (v.id == R.id.btn_delete) {
            editorView.deleteTouchedLayer(AlphaEditorView.ClickSource.BUTTON_CLICK)
        } else if (v.id == R.id.btn_edit) {
            editLayerText()
        } else if (v.id == R.id.btn_undo) {
            editorView.undo()
        } else if (v.id == R.id.btn_filter) {
            updateToolbarSelection(binding.btnFilter, EditorConfig.EditorTool.FILTER)
        } else if (v.id == R.id.btn_copy) {
            // Copy and GIF are both refused while the view reports the GIF limit as reached.
            if (!checkGifLimit()) return
            editorView.duplicateTouchedLayer()
        } else if (v.id == R.id.btn_flip) {
            editorView.flipLayer()
        } else if (v.id == R.id.btn_save) {
            confirmSave()
        } else if (v.id == R.id.btn_send_backward) {
            editorView.sendBackward()
        } else if (v.id == R.id.btn_gif) {
            if (!checkGifLimit()) return
            // The movie passed back by the picker must be non-null for the !! call.
            GifHelper.showGifPicker(this, supportFragmentManager) { movie, file ->
                editorView.addGifLayer(file, movie!!)
            }
        }
    }

    /**
     * Returns false and shows a toast when the view reports the GIF limit. The message format
     * receives the fixed value 6.
     */
    private fun checkGifLimit(): Boolean {
        if (editorView.isGifLimitReached()) {
            val message = String.format(getString(R.string.alert_maximum_gif_limit), 6)
            Toast.makeText(this, message, Toast.LENGTH_SHORT).show()
            return false
        }
        return true
    }

    /**
     * The default builds a plain AlphaEditorView. In animated mode it warns that GIF saving needs
     * the animated library, which matches the toast shown later at save time.
     */
    protected open fun initEditorView() {
        editorView = AlphaEditorView(this, options = options)
        if (options.mShowAnimatedOptions) {
            Toast.makeText(
                this,
                "Please use the alpha-editor-anim library with animation support! You won't be able to save the GIF using normal alpha-editor lib",
                Toast.LENGTH_LONG
            )
                .show()
        }
    }

    /**
     * The picked image comes back through onActivityResult with request code 200.
     */
    private fun photoAddLayerIntent() {
        hideOptionPanels()
        Analytics.logEvent(this, "alphaedt_photo_load_open")
        ImagePickerUtils.pick(this)
    }

    /**
     * Opens TextActivity in add mode (type 0) under request code 2. onActivityResult then pastes
     * the returned layer as a new one.
     */
    private fun editorAddTextLayerIntent() {
        hideOptionPanels()
        val intent = Intent(this, TextActivity::class.java)
        intent.putExtra(
            "INTENT_FONT_PACK_REWARDED_ADMOB_ID",
            options.mRewardedRaldaVioUnitId
        )
        intent.putExtra("imageURI", options.uri)
        intent.putExtra("type", 0)

        startActivityForResult(intent, 2)
    }

    /**
     * Returns true only when no reward has been earned, the view has more than one animated layer,
     * and the stored success count is above 2. Example: a count of 3 with two GIF layers gives
     * true; a count of 2 gives false.
     */
    private fun shouldShowMaxGifDialog(): Boolean {
        if (rewardEarned) return false

        return if (editorView.hasMultipleAnimatedLayers()) {
            val successCountMax2 = Prefs.getPreference(
                this,
                "SP_SUCCESS_CREATE_ANIMATED_IMAGE_MORE_THAN_LIMIT",
                0
            ) as Int
            successCountMax2 > 2
        } else {
            false
        }
    }

    /**
     * The dialog cannot be cancelled by touching outside it. Watch-ad opens the rewarded dialog,
     * and cancel only closes it, so the save stays skipped.
     */
    private fun showMaxGifLimitDialog() {
        val dialog = Dialog(this)
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
        dialog.setContentView(R.layout.dialog_max_gif_limit)
        dialog.setCancelable(false)
        val btnYes = dialog.findViewById<Button>(R.id.btn_dialog_watch_ad)!!
        val btnNo = dialog.findViewById<Button>(R.id.btn_dialog_cancel)!!
        btnYes.setOnClickListener { v: View? ->
            dialog.dismiss()
            showRewardedGifLimit()
        }
        btnNo.setOnClickListener { v: View? -> dialog.cancel() }
        dialog.show()
    }

    /**
     * The dialog's loadAd uses the max-GIF unit ID, which must be non-null. Its showAd returns
     * whether an ad was actually shown.
     */
    fun showRewardedGifLimit() {
        if (maxGifLimitHelper == null) {
            maxGifLimitHelper = RewardedAdDialog<Void>(this, null, object : RewardedAdDialog.Callback<Void> {
                override fun loadAd() {
                    loadRewardedGifAd(options.mRewardedMaxGifLimitUnitId!!)
                }

                override fun showAd(data: Void?): Boolean {
                    return showRewardedGif()
                }
            })
        }
        maxGifLimitHelper!!.show()
    }

    /**
     * Copies the selected layer's brightness, contrast, saturation and hue into the four sliders,
     * then clears the value label. Without a selected layer nothing changes.
     */
    fun refreshSeekBars() {
        if (editorView.lastTouchedBitmap == null) return

        binding.seekBrightness.setProgress(editorView.lastTouchedBitmap!!.getBrightnessValue())
        binding.seekContrast.setProgress(editorView.lastTouchedBitmap!!.getContrast())
        binding.seekSaturation.setProgress(editorView.lastTouchedBitmap!!.getSaturation())
        binding.seekHue.setProgress(editorView.lastTouchedBitmap!!.getHue())

        clearSeekBarLabel()
    }

    /**
     * Opens TextActivity in edit mode (type 1) with the selected layer's text source as "tp".
     * onActivityResult replaces that layer with the result, or pastes it.
     */
    private fun editLayerText() {
        if (editorView.lastTouchedBitmap == null) return

        Analytics.logEventWithParams(
            this, "alphaedt_edit_layer",
            EventParams().putString(
                "layer_sub_type",
                editorView.lastTouchedBitmap?.getType()?.name
            )
        )

        val i = Intent(this, TextActivity::class.java)
        val tl = editorView.lastTouchedBitmap!!.getTextSource()
        i.putExtra(
            "INTENT_FONT_PACK_REWARDED_ADMOB_ID",
            options.mRewardedRaldaVioUnitId
        )
        i.putExtra("imageURI", options.uri)
        i.putExtra("type", 1)
        i.putExtra("tp", tl)
        startActivityForResult(i, 2)
    }

    /**
     * Runs on imageExecutor, where the URI is copied to a file; the Glide load is then posted to
     * the main looper.
     */
    private fun decodeUri(uri: Uri) {
        val decodedFile = FileHelper.getFileFromUri(this, uri, true)
        Handler(Looper.getMainLooper()).post { loadBitmapWithGlide(decodedFile) }
    }

    /**
     * Only OK results with data are handled: 2 comes from the text screen, 200 from the photo
     * picker and 4 carries a cut file path.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (resultCode == RESULT_OK && data != null) {
            when (requestCode) {
                2 -> {
                    val type = data.getIntExtra("type", 0)
                    val tl = data.getParcelableExtra<TextLayer?>("tp")
                    if (tl == null) {
                        Toast.makeText(this, R.string.failed_add_text, Toast.LENGTH_SHORT).show()
                        return
                    }
                    // Paints are set up on the unparcelled layer before it reaches the view.
                    tl.initPaints(this)
                    when (type) {
                        0 -> editorView.pasteLayer(tl)
                        1 -> editorView.replaceOrPasteLayer(this, tl)
                    }
                }

                200 -> {
                    Analytics.logEventWithParams(
                        this,
                        "alphaedt_photo_load_done",
                        EventParams().putString("status", ImageCropperHub.CropResult.SUCCESS.name)
                    )
                    pendingUri = ImagePickerUtils.getPickImageResultUri(this, data)
                    Log.d("ALPHA_EDITOR_ACTIVITY", "result uri OK:$pendingUri")
                    if (pendingUri == null) {
                        Log.d("ALPHA_EDITOR_ACTIVITY", "result uri is null")
                        Toast.makeText(
                            this,
                            getString(CropperR.string.failed_to_load_image),
                            Toast.LENGTH_SHORT
                        )
                            .show()
                        CrashHandler.logError("result uri is null", null)
                        Analytics.logEventWithParams(
                            this,
                            "alphaedt_photo_load_failed",
                            EventParams().putString("reason", "failed_init_uri_null")
                        )
                        return
                    }
                    // An unreadable URI needs the read permission. If checkOrRequest returns
                    // false, a request is pending and onRequestPermissionsResult carries on with
                    // pendingUri.
                    if (isUriUnreadable(
                            this,
                            pendingUri!!
                        ) && !PermissionUtils.GrantResultChecker.checkOrRequest(
                            this,
                            201
                        )
                    ) {
                        return
                    }
                    decodeUriAsync(pendingUri!!)
                }

                4 -> editorView.addPathAsLayer(
                    data.getStringExtra(
                        "filePath"
                    ), Sticker.StickerType.CUTS
                )
            }
        }
    }

    /**
     * Saving a GIF is not done here; the toast tells the user to use the animated library.
     */
    fun showGifSaveUnsupported() {
        editorView.onSaveGIFListener
        Toast.makeText(
            this,
            "Cannot Save! Please use the alpha-editor-anim lib instead of alpha-editor!",
            Toast.LENGTH_SHORT
        ).show()
    }

    /**
     * Resets all four tool buttons and panels, then flips the chosen tool's flag and shows its
     * panel if the flag became true. Tapping the open tool closes it, and tapping another one
     * switches to it. Opening FACE arms the tutorial, and opening FILTER syncs the sliders.
     */
    private fun updateToolbarSelection(selected: ImageButton?, tool: EditorConfig.EditorTool) {
        val defaultBg = ContextCompat.getDrawable(this, R.drawable.bg_tool_default)
        val selectedBg = ContextCompat.getDrawable(this, R.drawable.bg_tool_selected)

        binding.btnFace.background = defaultBg
        binding.layoutFaceOptions.visibility = View.GONE

        binding.btnEmoji.background = defaultBg
        binding.layoutEmojiOptions.visibility = View.GONE

        binding.btnSticker.background = defaultBg
        binding.layoutStickerOptions.visibility = View.GONE

        binding.btnFilter.background = defaultBg
        binding.layoutFilterOptions.visibility = View.GONE

        if (tool == EditorConfig.EditorTool.FACE) {
            faceOptionVisible = !faceOptionVisible
            emojiOptionVisible = false
            stickerOptionVisible = false
            filterOptionVisible = false
            if (faceOptionVisible) {
                binding.layoutFaceOptions.visibility = View.VISIBLE
                binding.btnFace.background = selectedBg
                addTutorialLayoutListener()
            } else {
                binding.layoutFaceOptions.visibility = View.GONE
                binding.btnFace.background = defaultBg
            }
        } else if (tool == EditorConfig.EditorTool.EMOJI) {
            emojiOptionVisible = !emojiOptionVisible
            faceOptionVisible = false
            filterOptionVisible = false
            stickerOptionVisible = false
            if (emojiOptionVisible) {
                binding.layoutEmojiOptions.visibility = View.VISIBLE
                binding.btnEmoji.background = selectedBg
            } else {
                binding.layoutEmojiOptions.visibility = View.GONE
                binding.btnEmoji.background = defaultBg
            }
        } else if (tool == EditorConfig.EditorTool.STICKER) {
            stickerOptionVisible = !stickerOptionVisible
            faceOptionVisible = false
            filterOptionVisible = false
            emojiOptionVisible = false
            if (stickerOptionVisible) {
                binding.layoutStickerOptions.visibility = View.VISIBLE
                binding.btnSticker.background = selectedBg
            } else {
                binding.layoutStickerOptions.visibility = View.GONE
                binding.btnSticker.background = defaultBg
            }
        } else if (tool == EditorConfig.EditorTool.FILTER) {
            filterOptionVisible = !filterOptionVisible
            faceOptionVisible = false
            stickerOptionVisible = false
            emojiOptionVisible = false
            if (filterOptionVisible) {
                binding.layoutFilterOptions.visibility = View.VISIBLE
                binding.btnFilter.background = selectedBg
                refreshSeekBars()
            } else {
                binding.layoutFilterOptions.visibility = View.GONE
                binding.btnFilter.background = defaultBg
            }
        }
    }

    /**
     * Returns false when nothing is open, so onBackPressed can go on to exiting. Otherwise it
     * closes every panel and returns true.
     */
    fun hideOptionPanels(): Boolean {
        if (!stickerOptionVisible && !faceOptionVisible && !filterOptionVisible && !emojiOptionVisible) {
            return false // already hidden
        }

        val defaultBg = ContextCompat.getDrawable(this, R.drawable.bg_tool_default)

        binding.btnFace.background = defaultBg
        binding.layoutFaceOptions.visibility = View.GONE

        binding.btnEmoji.background = defaultBg
        binding.layoutEmojiOptions.visibility = View.GONE

        binding.btnSticker.background = defaultBg
        binding.layoutStickerOptions.visibility = View.GONE

        binding.btnFilter.background = defaultBg
        binding.layoutFilterOptions.visibility = View.GONE

        faceOptionVisible = false
        emojiOptionVisible = false
        stickerOptionVisible = false
        filterOptionVisible = false

        return true
    }

    /**
     * The reward callback counts the unlock, shows a toast and forwards the reward to the fragment
     * when it is non-null. Returns false when no ad is loaded.
     */
    fun showRewardedSticker(onRewardEarnedListener: StickerPackFragment.RewardListener): Boolean {
        if (rewardedStickerAd != null) {
            rewardedStickerAd!!.show(
                this
            ) { rewardItem: RewardItem? ->
                unlockedPackCounter++
                Toast.makeText(
                    this,
                    getResources().getString(R.string.pack_unlocked),
                    Toast.LENGTH_SHORT
                ).show()
                if (rewardItem != null) {
                    onRewardEarnedListener.onRewardEarned(rewardItem)
                }
            }
            return true
        }
        return false
    }

    /**
     * The reward sets rewardEarned, which lets the next save skip the limit dialog. Returns false
     * when no ad is loaded.
     */
    fun showRewardedGif(): Boolean {
        if (rewardedGifAd != null) {
            rewardedGifAd!!.show(this) { rewardItem: RewardItem? ->
                rewardEarned = true
            }
            return true
        }
        return false
    }

    /**
     * Maps the view's button names to context buttons. "all" sets all six at once, and unknown or
     * null names are ignored.
     */
    fun updateButtonVisibility(action: String?, enabled: Boolean) {
        when (action) {
            "delete" -> {
                binding.btnDelete.visibility = if (enabled) View.VISIBLE else View.GONE
            }

            "edit" -> {
                binding.btnEdit.visibility = if (enabled) View.VISIBLE else View.GONE
            }

            "copy" -> {
                binding.btnCopy.visibility = if (enabled) View.VISIBLE else View.GONE
            }

            "flip" -> {
                binding.btnFlip.visibility = if (enabled) View.VISIBLE else View.GONE
            }

            "filter" -> {
                binding.btnFilter.visibility = if (enabled) View.VISIBLE else View.GONE
            }

            "sendBackward" -> {
                binding.btnSendBackward.visibility = if (enabled) View.VISIBLE else View.GONE
            }

            "all" -> {
                val v = if (enabled) View.VISIBLE else View.GONE
                binding.btnEdit.visibility = v
                binding.btnDelete.visibility = v
                binding.btnCopy.visibility = v
                binding.btnFlip.visibility = v
                binding.btnFilter.visibility = v
                binding.btnSendBackward.visibility = v
            }
        }
    }

    /**
     * Returns true only if the launcher exists and the configured class loads. A missing class is
     * printed, and the false result makes confirmSave save without the pre-save step.
     */
    fun launchPreSave(): Boolean {
        var success = false
        if (preSaveLauncher != null) {
            try {
                preSaveLauncher!!.launch(
                    Intent(
                        this,
                        Class.forName(options.mPreSaveActivityNameToOpen)
                    )
                )
                success = true
            } catch (e: ClassNotFoundException) {
                e.printStackTrace()
            }
        }
        return success
    }

    /**
     * Requires successLauncher to have been registered in onCreate.
     */
    fun launchSuccess(i: Intent) {
        successLauncher!!.launch(i)
    }

    override fun onEmojiconClicked(emojicon: Emojicon) {
        editorView.addEmojiLayer(emojicon)
    }

    /**
     * While dragging, each slider shows "name value" in the label and sends its float value to the
     * selected layer.
     */
    override fun onProgressChanged(
        bubbleSeekBar: BubbleSeekBar,
        progress: Int,
        progressFloat: Float
    ) {
        val id = bubbleSeekBar.id
        if (id == R.id.seek_brightness) {
            showSeekBarLabel(getString(R.string.brightness) + " " + progress)
            editorView.setLastTouchedBitmapBrightness(progressFloat)
        } else if (id == R.id.seek_contrast) {
            showSeekBarLabel(getString(R.string.contrast) + " " + progress)
            editorView.setLastTouchedBitmapContrast(progressFloat)
        } else if (id == R.id.seek_saturation) {
            showSeekBarLabel(getString(R.string.saturation) + " " + progress)
            editorView.setLastTouchedBitmapSaturation(progressFloat)
        } else if (id == R.id.seek_hue) {
            showSeekBarLabel(getString(R.string.hue) + " " + progress)
            editorView.setLastTouchedBitmapHue(progressFloat)
        }
    }

    /**
     * On release the value label goes away.
     */
    override fun getProgressOnActionUp(bubbleSeekBar: BubbleSeekBar, progress: Int, progressFloat: Float) {
        clearSeekBarLabel()
    }

    /**
     * The final callback also logs which adjustment was made, once per gesture.
     */
    override fun getProgressOnFinally(bubbleSeekBar: BubbleSeekBar, progress: Int, progressFloat: Float) {
        clearSeekBarLabel()
        val id = bubbleSeekBar.id
        if (id == R.id.seek_brightness) {
            Analytics.logEvent(this, "alphaedt_adjust_brightness")
        } else if (id == R.id.seek_contrast) {
            Analytics.logEvent(this, "alphaedt_adjust_contrast")
        } else if (id == R.id.seek_saturation) {
            Analytics.logEvent(this, "alphaedt_adjust_saturation")
        } else if (id == R.id.seek_hue) {
            Analytics.logEvent(this, "alphaedt_adjust_hue")
        }
    }

    /**
     * While a slider moves, the filter panel becomes INVISIBLE, which keeps its space, and the
     * value label is shown in its place.
     */
    private fun showSeekBarLabel(text: String) {
        binding.tvSeekValue.text = text
        if (binding.layoutFilterOptions.visibility == View.VISIBLE) binding.layoutFilterOptions.visibility = View.INVISIBLE
        if (binding.layoutSeekValue.visibility != View.VISIBLE) binding.layoutSeekValue.visibility = View.VISIBLE
    }

    /**
     * Restores the panel only if showSeekBarLabel hid it; a panel that is GONE stays closed.
     */
    fun clearSeekBarLabel() {
        binding.tvSeekValue.text = ""
        binding.layoutSeekValue.visibility = View.GONE
        if (binding.layoutFilterOptions.visibility == View.INVISIBLE) binding.layoutFilterOptions.visibility = View.VISIBLE
    }

    /**
     * Waits for the cuts grid's next layout so the first tile has a view holder. It then shows the
     * tutorial once and removes the listener.
     */
    private fun addTutorialLayoutListener() {
        if (options.mDisableTutorial || isTutorialShown) {
            return
        }

        val recyclerView = binding.rvCuts
        recyclerView.viewTreeObserver.addOnGlobalLayoutListener(object :
            ViewTreeObserver.OnGlobalLayoutListener {
            override fun onGlobalLayout() {
                if (!options.mDisableTutorial && !isTutorialShown) {
                    showTapTargetTutorial()
                }
                recyclerView.viewTreeObserver.removeOnGlobalLayoutListener(this)
            }
        })
    }

    /**
     * Persisted flag; once true, the tutorial is never armed again.
     */
    private val isTutorialShown: Boolean
        // paste tutorial
        get() = Prefs.getBoolean(this, "PASTE_STICKER_TUTORIAL", false)

    private fun savePasteTutorialShown(shown: Boolean) {
        Prefs.putBoolean(this, "PASTE_STICKER_TUTORIAL", shown)
    }

    /**
     * Points at the tile at adapter position 0. If it is not laid out, the tutorial is marked
     * shown and skipped for good. Tapping the target opens the cropper like the add tile, and
     * dismissal ends the tutorial and records it as shown.
     */
    private fun showTapTargetTutorial() {
        tutorialRunning = true

        val recyclerView = binding.rvCuts
        // first item of the cuts list
        val viewHolder = recyclerView.findViewHolderForAdapterPosition(0)
        if (viewHolder == null) {
            tutorialRunning = false
            savePasteTutorialShown(true)
            return
        }
        val view: View = viewHolder.itemView
        val target: TapTarget = TapTarget.forView(
            view,
            getString(R.string.tap_target_cuts_tutorial)
        )
            .icon(ContextCompat.getDrawable(this, R.drawable.ic_tutorial_paste))
            .cancelable(false)
            .drawShadow(true)
            .outerCircleAlpha(0.6f)
            .dimColor(android.R.color.transparent)
            .titleTextDimen(R.dimen.tap_target_text_dimen)
            .targetRadius(90)

        TapTargetView.showFor(
            this,
            target,
            object : TapTargetView.Listener() {
                override fun onOuterCircleClick(view: TapTargetView) {
                    super.onOuterCircleClick(view)
                }

                override fun onTargetClick(view: TapTargetView) {
                    super.onTargetClick(view)
                    Analytics.logEvent(
                        this@AlphaEditorActivity,
                        "alphaedt_cuts_crop_open"
                    )
                    cropDoneEvent = "alphaedt_cuts_crop_done"
                    startCropperHub()
                }

                override fun onTargetDismissed(view: TapTargetView, userInitiated: Boolean) {
                    tutorialRunning = false
                    savePasteTutorialShown(true)
                }
            })
    }

    /**
     * Example: a 1080 px wide screen at density 3.0 is 360 dp; 360 / 70 = 5.14, truncated to 5
     * columns.
     */
    private fun calculateColumns(context: Context, thumbnailSizeDp: Int): Int {
        val displayMetrics = context.getResources().displayMetrics
        val screenDensity = displayMetrics.density
        return (displayMetrics.widthPixels / screenDensity / thumbnailSizeDp.toFloat()).toInt()
    }

    /**
     * Lists the cuts folder and sorts the names by modification time. Walking the sorted array
     * backward puts the newest first, and only .png names are kept. Labels use the sorted index,
     * non-png entries included: for a.png (oldest), b.txt, c.png the list is c.png "Face#2" then
     * a.png "Face#0". The folder must be non-null; a missing folder gives an empty list.
     */
    private fun loadCutItems(): ArrayList<LabeledText> {
        val itemList = ArrayList<LabeledText>()
        val dir = options.mCutsDestPath

        if (dir!!.exists()) {
            var files = dir.list()
            if (files == null) {
                files = arrayOf()
            }
            Arrays.sort(
                files,
                Comparator { o1: Any, o2: Any ->
                    compareCutsByModified(
                        dir,
                        o1,
                        o2
                    )
                })
            for (i in files.indices.reversed()) {
                val file = files[i]
                if (file.endsWith(".png")) {
                    itemList.add(LabeledText(dir.path + "/" + file, "Face#" + i))
                }
            }
        }

        return itemList
    }

    /**
     * Shows a 200x200 center-cropped preview. Delete closes the dialog before deleting, and the
     * window width comes from a dimension resource applied after show().
     */
    private fun showCutDialog(item: LabeledText, position: Int) {
        val dialog = Dialog(this)

        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
        dialog.setContentView(R.layout.dialog_delete_cut)

        val imageView = dialog.findViewById<ImageView>(R.id.iv_cut_preview)!!
        val btnDelete = dialog.findViewById<Button>(R.id.btn_dialog_delete)!!
        val btnCancel = dialog.findViewById<Button>(R.id.btn_dialog_cancel)!!

        Glide.with(this)
            .load("file:" + item.path)
            .apply(RequestOptions().override(200, 200).centerCrop())
            .into(imageView)

        btnCancel.setOnClickListener { v: View? -> dialog.dismiss() }
        btnDelete.setOnClickListener { v: View? ->
            dialog.dismiss()
            deleteCutItem(item, position)
        }

        dialog.show()

        val window = dialog.window
        if (window != null) {
            window.setLayout(
                resources.getDimensionPixelSize(R.dimen.cut_dialog_width),
                ViewGroup.LayoutParams.WRAP_CONTENT
            )
        }
    }

    /**
     * The list entry is removed and the adapter notified whether or not the file deletion
     * succeeded. A media scanner broadcast follows for any file that existed.
     */
    private fun deleteCutItem(item: LabeledText, position: Int) {
        val file = File(item.path)

        if (file.exists()) {
            if (file.delete()) {
                Toast.makeText(this, getString(R.string.cuts_deleted), Toast.LENGTH_SHORT).show()
            } else {
                Toast.makeText(this, getString(R.string.failed_delete_cuts), Toast.LENGTH_SHORT).show()
            }
            sendBroadcast(
                Intent(
                    Intent.ACTION_MEDIA_SCANNER_SCAN_FILE,
                    Uri.fromFile(file)
                )
            )
        } else {
            Toast.makeText(this, getString(R.string.cuts_not_found), Toast.LENGTH_SHORT).show()
        }

        cutItems.remove(item)
        cutsAdapter!!.notifyItemRemoved(position + 1)
        Analytics.logEventWithParams(
            this,
            "alphaedt_delete_cuts",
            EventParams().putString("via", "long_pressed")
        )
    }

    /**
     * An empty unit ID loads nothing. The ad is cleared on load failure and on dismissal, and
     * dismissal loads a new one, so each loaded ad is shown at most once. A failure to show is
     * only logged.
     */
    fun loadRewardedStickerAd(unitId: String) {
        if (unitId.isEmpty()) {
            return
        }

        AdHelper().loadRewarded(
            this,
            unitId,
            object : AdHelper.RewardedListener {
                override fun onAdLoaded(rewardedAd: RewardedAd) {
                    rewardedStickerAd = rewardedAd
                }

                override fun onAdFailedToLoad(adError: LoadAdError) {
                    rewardedStickerAd = null
                }

                override fun onAdDismissed() {
                    rewardedStickerAd = null
                    // reload new rewarded sticker
                    loadRewardedStickerAd(unitId)
                }

                override fun onAdFailedToShow(adError: AdError) {
                    Analytics.logEventWithParams(
                        this@AlphaEditorActivity,
                        "alphaedt_unlock_failed_stickerpack",
                        EventParams().putString("reason", "FAILED_TO_SHOW_FULL_SCREEN")
                    )
                }

                override fun onAdShown() {
                }
            }
        )
    }

    /**
     * An empty unit ID loads nothing. Dismissal clears the ad and loads another; load or show
     * failures only clear it.
     */
    private fun loadInterstitial(unitId: String) {
        if (unitId.isEmpty()) {
            return
        }

        AdHelper().loadInterstitial(
            this,
            unitId,
            object : AdHelper.InterstitialListener {
                override fun onAdLoaded(interstitialAd: InterstitialAd) {
                    this@AlphaEditorActivity.interstitialAd = interstitialAd
                }

                override fun onAdFailedToLoad(adError: LoadAdError) {
                    this@AlphaEditorActivity.interstitialAd = null
                }

                override fun onAdDismissed() {
                    this@AlphaEditorActivity.interstitialAd = null

                    loadInterstitial(unitId)
                }

                override fun onAdFailedToShow(adError: AdError) {
                    this@AlphaEditorActivity.interstitialAd = null
                }

                override fun onAdShown() {
                }
            }
        )
    }

    /**
     * An empty unit ID loads nothing. Dismissal clears the ad, loads another and shows the
     * unsupported-save toast once a reward has been earned.
     */
    fun loadRewardedGifAd(unitId: String) {
        if (unitId.isEmpty()) {
            return
        }

        AdHelper().loadRewarded(
            this,
            unitId,
            object : AdHelper.RewardedListener {
                override fun onAdLoaded(rewardedAd: RewardedAd) {
                    rewardedGifAd = rewardedAd
                }

                override fun onAdFailedToLoad(adError: LoadAdError) {
                    rewardedGifAd = null
                }

                override fun onAdDismissed() {
                    rewardedGifAd = null

                    // reload new rewarded gif
                    loadRewardedGifAd(unitId)

                    if (rewardEarned) {
                        showGifSaveUnsupported()
                    }
                }

                override fun onAdFailedToShow(adError: AdError) {
                }

                override fun onAdShown() {
                }
            }
        )
    }

    /**
     * The banner is added only when a unit ID is set, and its container is sized to the adaptive
     * height plus 10 dp. The interstitial and sticker unit IDs must be non-null for the !! calls;
     * the GIF one is needed only in animated mode.
     */
    private fun loadAds() {
        if (!options.mBannerUnitId.isNullOrBlank()) {
            val container = findViewById<RelativeLayout>(R.id.banner_container)!!
            val containerParam = container.layoutParams
            val adSize = AdHelper.getAdaptiveBannerSize(this)
            Objects.requireNonNull(adSize)
            containerParam.height = Dimens.dpToPx(this, adSize.height + 10)

            val adView = AdView(this)
            adView.setAdSize(adSize)
            adView.setAdUnitId(options.mBannerUnitId!!)
            container.addView(adView)
            adView.loadAd(AdRequest.Builder().build())
        }

        loadInterstitial(options.mInterstitialUnitId!!)
        loadRewardedStickerAd(options.mRewardedStickerPackUnitId!!)
        if (options.mShowAnimatedOptions) {
            loadRewardedGifAd(options.mRewardedMaxGifLimitUnitId!!)
        }
    }

    /**
     * sourceType 1 copies options.uri off the main thread; 2 draws a checkerboard at customBgSize.
     * Any other value loads nothing, leaving the view hidden and the tools disabled.
     */
    private fun loadBackground() {
        when (options.sourceType) {
            1 -> {
                bgExecutor.execute {
                    decodeBgUri()
                }
            }

            2 -> {
                val customSize = options.customBgSize
                // Example: a customBgSize of [1080, 1080] gives a white 1080x1080 bitmap with the
                // checkerboard tiled over it.
                val result =
                    Bitmap.createBitmap(customSize[0], customSize[1], Bitmap.Config.ARGB_8888)
                val canvas = Canvas(result)
                result.eraseColor(Color.WHITE)
                val bitmap =
                    BitmapFactory.decodeResource(this.resources, R.drawable.bg_checkerboard)
                val paint = Paint()
                val shader = BitmapShader(
                    bitmap,
                    Shader.TileMode.REPEAT,
                    Shader.TileMode.REPEAT
                )
                paint.setShader(shader)
                canvas.drawRect(
                    0f,
                    0f,
                    customSize[0].toFloat(),
                    customSize[1].toFloat(),
                    paint
                )
                // applyBitmap gets a mutable copy, so the original can be recycled right away.
                applyBitmap(result.copy(result.config!!, true))
                result.recycle()
            }
        }
    }

    /**
     * Runs on bgExecutor. It reuses a restored temp file; otherwise it copies options.uri to a
     * file, or leaves null when there is no URI.
     */
    private fun decodeBgUri() {
        if (bgTempFile == null) {
            bgTempFile = if (options.uri != null) FileHelper.getFileFromUri(
                this,
                options.uri!!,
                true
            ) else null
        }
        Handler(Looper.getMainLooper()).post { this.setBgWithGlide() }
    }

    /**
     * Posted from bgExecutor, so the activity may already be gone. The local options here are
     * Glide RequestOptions and hide the editor options field.
     */
    private fun setBgWithGlide() {
        if (isDestroyed || isFinishing) return

        var options = RequestOptions()
            .format(DecodeFormat.PREFER_ARGB_8888)
            .diskCacheStrategy(DiskCacheStrategy.NONE)
            .skipMemoryCache(true)
            .fitCenter()

        // When animation is supported, the background is decoded no larger than the screen.
        if (EditorConfig.isAnimationSupported()) {
            options = options.override(screenWidth, screenHeight)
        }

        Glide.with(this)
            .asBitmap()
            .load(bgTempFile)
            .apply(options)
            .into(object : CustomTarget<Bitmap>() {
                override fun onResourceReady(resource: Bitmap, transition: Transition<in Bitmap>?) {
                    applyBitmap(resource)
                }

                override fun onLoadCleared(placeholder: Drawable?) {
                }
            })
    }

    /**
     * Enables the tools, shows the view and hides the spinner. It then opens the starting tool
     * with a programmatic click: GIF in animated mode, face otherwise.
     */
    fun applyBitmap(bitmap: Bitmap) {
        editorView.setImageBitmap(bitmap)
        binding.btnFace.isEnabled = true
        binding.btnPhoto.isEnabled = true
        binding.btnEmoji.isEnabled = true
        binding.btnSticker.isEnabled = true
        binding.btnText.isEnabled = true
        binding.btnGif.isEnabled = true
        binding.btnSave.isEnabled = true
        editorView.visibility = View.VISIBLE
        progressBar?.visibility = View.GONE
        if (options.mShowAnimatedOptions) {
            binding.btnGif.performClick()
        } else {
            binding.btnFace.performClick()
        }
    }

    private fun decodeUriAsync(uri: Uri) {
        imageExecutor.execute {
            decodeUri(uri)
        }
    }

    /**
     * Decodes at bitmapSize with fit-center and no caching, then adds the bitmap as a photo layer
     * along with its source file. Here too, options means Glide RequestOptions.
     */
    private fun loadBitmapWithGlide(file: File?) {
        val size: FloatPoint = bitmapSize

        val options = RequestOptions()
            .format(DecodeFormat.PREFER_ARGB_8888)
            .diskCacheStrategy(DiskCacheStrategy.NONE)
            .skipMemoryCache(true)
            .fitCenter()
            .override(size.posX.toInt(), size.posY.toInt())

        Glide.with(this)
            .asBitmap()
            .load(file)
            .apply(options)
            .into(object : CustomTarget<Bitmap>() {
                override fun onResourceReady(resource: Bitmap, transition: Transition<in Bitmap>?) {
                    editorView.addPhotoLayer(resource, file)
                }

                override fun onLoadCleared(placeholder: Drawable?) {
                }
            })
    }

    /**
     * Releases the view before finishing.
     */
    private fun exitEditor() {
        editorView.release()
        finish()
    }

    private fun showExitDialog() {
        val dialogClickListener = DialogInterface.OnClickListener { dialog: DialogInterface, which: Int ->
            when (which) {
                DialogInterface.BUTTON_POSITIVE -> {
                    Analytics.logEventWithParams(
                        this, "alphaedt_goback",
                        EventParams()
                            .putLong(
                                "elapsed_time",
                                elapsedTime.getElapsedSeconds()
                            )
                            .putBoolean("already_success_save", alreadySaved)
                    )
                    exitEditor()
                }

                DialogInterface.BUTTON_NEGATIVE -> {
                    dialog.cancel()
                }
            }
        }
        val builder = AlertDialog.Builder(this)
        builder.setMessage(getString(R.string.confirm_exit))
            .setPositiveButton(
                getString(R.string.yes),
                dialogClickListener
            )
            .setNegativeButton(
                getString(R.string.no),
                dialogClickListener
            ).show().setCancelable(true)
    }

    /**
     * Does nothing until an interstitial has loaded; the count goes up only when one is shown.
     */
    private fun showInterstitialAd() {
        if (interstitialAd != null) {
            incrementInterstitialCount()
            interstitialAd!!.show(this)
        }
    }

    /**
     * Hands the original background, its matrix, the layers and the quality to SaveImageTask,
     * which reports back through the callback.
     */
    private fun saveImage() {
        //save image in background
        val saveImageTask = SaveImageTask(
            this,
            progressDialog,
            editorView.oriBitmap!!,
            options,
            editorView.bitmapLayers,
            editorView.bgMatrixValue,
            imageQuality,
            object : SaveImageTask.SaveCallback {
                // Builds the SuccessActivity intent with the saved file, URI, thumbnail, pre-save
                // values and options. After either branch below, the success event is logged and
                // an interstitial is shown if one is ready.
                override fun onImageSaved(filePath: File?, uri: Uri?, thumbPath: File?) {
                    val i =
                        Intent(this@AlphaEditorActivity, SuccessActivity::class.java)
                            .putExtra("file_uri", uri)
                            .putExtra("file_path", filePath)
                            .putExtra("thumb_file_path", thumbPath)
                            .putExtra(
                                "pre_save_activity_result_1_string",
                                preSaveResultString
                            )
                            .putExtra(
                                "pre_save_activity_result_2_boolean",
                                preSaveResultFlag
                            )
                            .putExtra("options", options)

                    // With gallery saving, the success screen opens through successLauncher and its
                    // result decides whether the editor closes. Otherwise the result goes straight
                    // back to the caller.
                    if (options.mSaveImageToGallery) {
                        Toast.makeText(
                            this@AlphaEditorActivity,
                            resources.getString(R.string.image_saved),
                            Toast.LENGTH_LONG
                        ).show()
                        launchSuccess(i)
                    } else {
                        setResult(RESULT_OK, i)
                        finish()
                    }

                    Analytics.logEventWithParams(
                        this@AlphaEditorActivity, "alphaedt_success",
                        EventParams()
                            .putLong(
                                "elapsed_time",
                                elapsedTime.getElapsedSeconds()
                            )
                            .putLong(
                                "layer_count",
                                editorView.bitmapLayers.size.toLong()
                            )
                            .putLong("unlocked_pack_during_edit_counter", unlockedPackCounter.toLong())
                    )
                    showInterstitialAd()
                }

                // A failed save always ends the editor with result 101; the toast appears only in
                // gallery mode.
                override fun onSaveFailed() {
                    if (options.mSaveImageToGallery) {
                        Toast.makeText(
                            this@AlphaEditorActivity,
                            resources.getString(R.string.failed_to_save),
                            Toast.LENGTH_LONG
                        ).show()
                    }
                    setResult(101, null)
                    finish()

                    Analytics.logEventWithParams(
                        this@AlphaEditorActivity, "alphaedt_failed",
                        EventParams()
                            .putLong(
                                "elapsed_time",
                                elapsedTime.getElapsedSeconds()
                            )
                            .putString(
                                "reason",
                                "failed_save"
                            )
                    )
                    showInterstitialAd()
                }
            })
        saveImageTask.execute()
    }

    /**
     * Names the cropper's result type for analytics; unknown types give an empty string.
     */
    private fun cropTypeName(type: Int): String {
        when (type) {
            99 -> return "SKIP"
            1 -> return "SQUARE"
            2 -> return "CIRCLE"
            3 -> return "FREE_HAND"
            4 -> return "BG_ERASER"
            5 -> return "AUTO_BG_ERASER"
            6 -> return "AUTO_FACE_CROP"
            else -> return ""
        }
    }

    /**
     * Names are resolved against dir. A file that no longer exists has lastModified 0, so it sorts
     * first.
     */
    private fun compareCutsByModified(dir: File, o1: Any, o2: Any): Int {
        // Compare by lastModified ascending
        val f1 = File(dir.path + "/" + o1)
        val f2 = File(dir.path + "/" + o2)
        return java.lang.Long.compare(f1.lastModified(), f2.lastModified())
    }

    private fun startCropperHub() {
        cropperHub.start()
    }

    /**
     * In animated mode a save needs at least one animated layer. Yes tries the pre-save activity
     * and saves directly only if that cannot launch.
     */
    private fun confirmSave() {
        if (!checkAnimatedLayerAdded()) {
            return
        }
        val dialogClickListener = DialogInterface.OnClickListener { dialog: DialogInterface, which: Int ->
            when (which) {
                DialogInterface.BUTTON_POSITIVE -> {
                    dialog.dismiss()
                    if (!launchPreSave()) {
                        performSave()
                    }
                }

                DialogInterface.BUTTON_NEGATIVE -> {
                    dialog.cancel()
                }
            }
        }
        val builder = AlertDialog.Builder(this)
        builder.setMessage(getString(R.string.confirm_save))
            .setPositiveButton(
                getString(R.string.yes),
                dialogClickListener
            )
            .setNegativeButton(
                getString(R.string.cancel),
                dialogClickListener
            ).show().setCancelable(true)
    }

    /**
     * Returns false and opens the GIF picker through a programmatic click when animated mode has
     * no animated layer.
     */
    private fun checkAnimatedLayerAdded(): Boolean {
        if (options.mShowAnimatedOptions && editorView.getAnimatedLayerCount() < 1) {
            Toast.makeText(
                this@AlphaEditorActivity,
                R.string.alert_add_animated_layer,
                Toast.LENGTH_SHORT
            ).show()
            binding.btnGif.performClick()
            return false
        }
        return true
    }

    /**
     * Records the selected layer in the view's snapshot and clears the selection, then closes the
     * panels. Animated mode either opens the limit dialog, returning before invalidate, or shows
     * the unsupported toast. Only non-animated mode writes the image.
     */
    private fun performSave() {
        editorView.addLayerSnapshot(editorView.lastTouchedBitmap)
        editorView.setLastTouchedBitmap(null)
        hideOptionPanels()

        if (options.mShowAnimatedOptions) {
            if (shouldShowMaxGifDialog()) {
                showMaxGifLimitDialog()
                return
            }
            showGifSaveUnsupported()
        } else {
            saveImage()
        }

        editorView.invalidate()
    }

    companion object {
        /**
         * Opens and closes a stream to test reading. Any exception means unreadable, while a null
         * stream counts as readable.
         */
        fun isUriUnreadable(context: Context, uri: Uri): Boolean {
            return try {
                context.contentResolver.openInputStream(uri)?.close()
                false
            } catch (e: Exception) {
                true
            }
        }
    }
}
