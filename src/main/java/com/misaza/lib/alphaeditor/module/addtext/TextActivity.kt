/*
 * Provides a screen for typing a text sticker, styling it and returning it to the calling activity
 * as a parcelable TextLayer. onCreate reads the intent: an optional background image URI, the edit
 * type, an existing layer when editing, and a string that is passed to AdHelper.loadRewarded. It
 * then builds the font tab pager and wires the buttons, seek bar and text watcher. Each confirmed
 * change mutates the single textPack and then calls updatePreview, which re-renders it into
 * renderedBitmap. Font packs in the pager are unlocked through a rewarded ad that unlockRaldaVio
 * loads in advance and showRewardedAd plays when a pager fragment asks for it. Tapping Add sets
 * RESULT_OK with the layer and finishes, while Back goes through the default back handling with no
 * result set.
 */
package com.misaza.lib.alphaeditor.module.addtext

import android.annotation.SuppressLint
import android.app.Activity
import android.app.Dialog
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Color
import android.net.Uri
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.util.DisplayMetrics
import android.util.Log
import android.view.View
import android.view.Window
import android.view.inputmethod.InputMethodManager
import android.widget.Button
import android.widget.ImageView
import android.widget.SeekBar
import android.widget.TextView
import android.widget.Toast
import androidx.viewpager2.widget.ViewPager2
import app.raldavio.RaldaVioFragment
import app.helpers.AdHelper
import app.helpers.Analytics
import app.helpers.Dimens
import app.helpers.ElapsedTimer
import app.helpers.Prefs
import app.image.FileUtils
import app.sticker.TextLayer
import com.bumptech.glide.Glide
import com.bumptech.glide.request.RequestOptions
import com.getkeepsafe.taptargetview.TapTarget
import com.getkeepsafe.taptargetview.TapTargetSequence
import com.google.android.gms.ads.AdError
import com.google.android.gms.ads.LoadAdError
import com.google.android.gms.ads.rewarded.RewardItem
import com.google.android.gms.ads.rewarded.RewardedAd
import com.google.android.material.tabs.TabLayout
import com.google.android.material.tabs.TabLayoutMediator
import com.google.firebase.remoteconfig.FirebaseRemoteConfig
import com.misaza.lib.alphaeditor.R
import com.misaza.lib.alphaeditor.module.BaseActivity
import com.rarepebble.colorpicker.ColorPickerView
import databinding.TextBinding
import solleto.RaldaVioPagerAdapter
import java.util.Random

/**
 * The activity is also the click listener for the seven buttons wired in onCreate, and onClick
 * dispatches on the view id.
 */
class TextActivity : BaseActivity(), View.OnClickListener {

    private lateinit var binding: TextBinding
    /**
     * Set by the AdHelper callback once an ad loads; null while none is ready, and cleared again
     * when an ad is dismissed or fails to load.
     */
    private var rewardedAd: RewardedAd? = null
    /**
     * The one layer that every control edits; on Add it is parceled back to the caller under the
     * key tp.
     */
    private lateinit var textPack: TextLayer
    /**
     * Created in onCreate; its elapsed seconds are sent with both the success event and the
     * go-back event.
     */
    private lateinit var elapsedTime: ElapsedTimer
    /**
     * Used only by the color picker dialog's preview; it is recycled before each replacement and
     * again when the dialog is confirmed or cancelled.
     */
    private var previewBitmap: Bitmap? = null
    /**
     * Holds the main preview's bitmap; updatePreview recycles the previous one before rendering a
     * new one.
     */
    private var renderedBitmap: Bitmap? = null
    var unlockDuration: Long = 1
    private var editType = 0 /* 0: New Text | 1: Edit Text */
    /**
     * Incremented in onRewardEarned and reported as unlocked_pack_during_edit_counter when the
     * text is added.
     */
    private var unlockedPackCount = 0

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        binding = TextBinding.inflate(layoutInflater)
        val view = binding.root
        setContentView(view)

        elapsedTime = ElapsedTimer()

        val toolbar = binding.toolbar
        setSupportActionBar(toolbar)
        toolbar.setTitle(R.string.edittext)
        // When this is null or blank, unlockRaldaVio returns at once and no rewarded ad is ever
        // loaded.
        val secondaryPackName = intent.getStringExtra("INTENT_FONT_PACK_REWARDED_ADMOB_ID")
        val imageUri = intent.getParcelableExtra<Uri>("imageURI")
        // Defaults to 0 when the extra is absent, so a plain launch behaves as adding new text.
        editType = intent.getIntExtra("type", 0)

        Analytics.logEventWithParams(
            this,
            "textedt_begin",
            Analytics.EventParams().putString("type", if (editType == 0) "ADD" else "EDIT")
        )

        binding.content.etText.requestFocus()
        // Starts the first ad load before the pager exists, so an ad may already be ready when a
        // fragment first asks for one.
        unlockRaldaVio(secondaryPackName)
        setupFontPager(secondaryPackName)

        val remoteConfig = FirebaseRemoteConfig.getInstance()
        remoteConfig.setDefaultsAsync(R.xml.remote_config_defaults)
        unlockDuration = remoteConfig.getLong("unlock_font_pack_duration")

        binding.buttonAdd.setOnClickListener(this)
        binding.content.floatBtnFontColor.setOnClickListener(this)
        binding.content.floatBtnStrokeColor.setOnClickListener(this)
        binding.content.floatBtnTextAlignLeft.setOnClickListener(this)
        binding.content.floatBtnTextAlignRight.setOnClickListener(this)
        binding.content.floatBtnTextAlignCenter.setOnClickListener(this)
        binding.content.buttonHideKeyboard.setOnClickListener(this)

        // The edit path takes the layer from the tp extra and falls back to a fresh layer with the
        // default font if that extra is missing.
        if (editType == 1) {
            // initPaints is called only on this layer; the one built in the else branch is
            // constructed with the context directly.
            textPack = intent.getParcelableExtra("tp") ?: TextLayer(this, "@Pack 1/Bangers.ttf")
            textPack.initPaints(this)
            title = getString(R.string.edit_text)
            // This runs before the TextWatcher is attached further down, so appending the existing
            // text does not reset isDefaultText or overwrite textPack.text.
            binding.content.etText.append(textPack.text)
        } else {
            textPack = TextLayer(this, "@Pack 1/Bangers.ttf")
        }

        // This is set before the seek bar listener is attached below, so the initial value neither
        // writes back into textPack nor logs a width-change event.
        binding.content.sbStrokeWidth.progress = textPack.strokeWidth
        // Draws the starting preview; nothing is drawn while the layer's text is null or empty.
        updatePreview(binding.content.ivPreview)

        if (imageUri != null) {
            val displayMetrics = DisplayMetrics()
            windowManager.defaultDisplay.getMetrics(displayMetrics)
            // Glide decodes within half the screen in each direction, e.g. 540x1170 on a 1080x2340
            // display, and fitCenter keeps the image's aspect ratio inside that box.
            Glide.with(applicationContext)
                .load(imageUri)
                .apply(RequestOptions().override(displayMetrics.widthPixels / 2, displayMetrics.heightPixels / 2).fitCenter())
                .into(binding.content.ivBackground)
        }

        binding.content.sbStrokeWidth.setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener {
            override fun onProgressChanged(seekBar: SeekBar, progress: Int, fromUser: Boolean) {
                // The stroke width follows every progress step and the preview redraws each time,
                // while the analytics event below fires only once when the drag ends.
                textPack.strokeWidth = progress
                updatePreview(binding.content.ivPreview)
            }

            override fun onStartTrackingTouch(seekBar: SeekBar) {}
            override fun onStopTrackingTouch(seekBar: SeekBar) {
                Analytics.logEvent(
                    this@TextActivity,
                    "textedt_change_border_width"
                )
            }
        })

        binding.content.etText.addTextChangedListener(object : TextWatcher {
            override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {
                // The first keystroke clears the default-text flag.
                if (textPack.isDefaultText) textPack.isDefaultText = false

                // An emptied field calls resetToDefaultText instead of storing an empty string. The
                // preview below then redraws only if textPack.text is still non-empty.
                if (s.isEmpty()) {
                    textPack.resetToDefaultText()
                } else {
                    textPack.text = s.toString()
                }

                updatePreview(binding.content.ivPreview)
            }

            override fun beforeTextChanged(
                s: CharSequence,
                start: Int,
                count: Int,
                after: Int
            ) {
            }

            override fun afterTextChanged(s: Editable) {}
        })

        // The tutorial keeps appearing on each launch until one sequence runs to its finish.
        if (!isTutorialShown()) {
            showTutorial()
        }
    }

    private fun setupFontPager(secondaryPackName: String?) {
        // Each entry under the fonts asset folder is handed to the pager adapter and used for the
        // tab titles; a null listing is treated as an empty one.
        val fonts = applicationContext.assets.list("fonts") ?: arrayOf()

        for (fontName in fonts) {
            val tabLayout = binding.content.tlFonts
            val tab = tabLayout.newTab().setText(fontName)
            tabLayout.addTab(
                tab
            )
        }

        val pagerAdapter = RaldaVioPagerAdapter(
            this, object : RaldaVioFragment.RaldaVioListener {
                override fun onTimeout() {
                    // When a fragment reports a timeout, a new ad load starts for the same string.
                    unlockRaldaVio(secondaryPackName)
                }

                override fun onFontSelected(raldaVioName: String?, fontPath: String?, fileName: String?) {
                    FileUtils.hideKeyboard(this@TextActivity)
                    // fontPath must be non-null here or the !! throws; analytics and the preview
                    // update only when loadFont reports success, and the three font names must
                    // then be set for the !! calls below.
                    if (textPack.loadFont(this@TextActivity, fontPath!!)) {
                        Analytics.logEventWithParams(
                            this@TextActivity,
                            "textedt_change_font",
                            Analytics.EventParams()
                                .putString(
                                    "item_name",
                                    textPack.fontFileName!!.replace("@", "")
                                )
                                .putString(
                                    "pack_name",
                                    textPack.fontName!!.replace("@", "")
                                )
                                .putString(
                                    "item_path",
                                    textPack.fontPath!!.replace("@", "")
                                )
                        )
                        updatePreview(binding.content.ivPreview)
                    }
                }

                override fun showRewardedAd(onRewardEarnedListener: RaldaVioFragment.RewardCallback): Boolean {
                    // Delegates to the activity, so all pages share the single ad held in
                    // rewardedAd.
                    return this@TextActivity.showRewardedAd(onRewardEarnedListener)
                }
            },
            fonts
        )

        val content = binding.content
        content.vpFonts.adapter = pagerAdapter
        // Keeps one neighbouring page on each side alive.
        content.vpFonts.offscreenPageLimit = 1
        content.vpFonts.registerOnPageChangeCallback(object : ViewPager2.OnPageChangeCallback() {
            override fun onPageSelected(position: Int) {
                // Swiping to another page closes the soft keyboard so the font grid is not
                // covered.
                FileUtils.hideKeyboard(this@TextActivity)
                super.onPageSelected(position)
            }
        })
        TabLayoutMediator(
            content.tlFonts, content.vpFonts
        ) { tab: TabLayout.Tab, position: Int ->
            bindTabTitle(
                fonts,
                tab,
                position
            )
        }.attach()

        val tabLayout = binding.content.tlFonts
        // With exactly two tabs they share the width evenly; any other count makes the strip
        // scroll.
        if (tabLayout.tabCount == 2) {
            tabLayout.tabMode =
                TabLayout.MODE_FIXED
        } else {
            tabLayout.tabMode =
                TabLayout.MODE_SCROLLABLE
        }
    }

    private fun isTutorialShown() = Prefs.getBoolean(this, "ADDTEXT_TUTORIAL", false)

    private fun saveTutorialFlag(isShown: Boolean) {
        Prefs.putBoolean(this, "ADDTEXT_TUTORIAL", isShown)
    }

    private fun showTutorial() {
        // Two targets are shown in order, the font color button and then the stroke color button;
        // neither is cancelable, so each has to be tapped to advance.
        val sequence = TapTargetSequence(this)
            .targets(
                TapTarget.forView(
                    binding.content.floatBtnFontColor,
                    getString(R.string.tt_fontpicker_title)
                )
                    .cancelable(false)
                    .outerCircleAlpha(0.9f)
                    .transparentTarget(true)
                    .outerCircleColor(R.color.tutorial_outer_circle)
                    .titleTextDimen(R.dimen.tutorial_title_text_size)
                    .tintTarget(true)
                    .targetRadius(40)
                    .id(0),
                TapTarget.forView(
                    binding.content.floatBtnStrokeColor,
                    getString(R.string.tt_colorpicker_title)
                )
                    .cancelable(false)
                    .outerCircleAlpha(0.9f)
                    .outerCircleColor(R.color.tutorial_outer_circle)
                    .transparentTarget(true)
                    .titleTextDimen(R.dimen.tutorial_title_text_size)
                    .tintTarget(true)
                    .targetRadius(40)
                    .id(1)
            ).listener(
                object : TapTargetSequence.Listener {
                    override fun onSequenceCanceled(lastTarget: TapTarget) {}
                    override fun onSequenceFinish() {
                        // The flag is saved only here, so leaving the screen mid-sequence shows
                        // the tutorial again next time.
                        saveTutorialFlag(true)
                    }

                    override fun onSequenceStep(lastTarget: TapTarget, targetClicked: Boolean) {}
                })
        sequence.start()
    }

    override fun onClick(v: View) {
        if (v.id == R.id.floatBtn_fontColor) {
            val title = getString(R.string.dialog_title_change_text_color)
            showColorPicker(title, true)
        } else if (v.id == R.id.floatBtn_strokeColor) {
            val title = getString(R.string.dialog_title_change_text_outline_color)
            showColorPicker(title, false)
        } else if (v.id == R.id.floatBtn_textAlign_left) {
            // The integer codes go to setAlignment as they are, and each alignment button redraws
            // the main preview at once.
            textPack.setAlignment(this, 2)
            updatePreview(binding.content.ivPreview)
        } else if (v.id == R.id.floatBtn_textAlign_right) {
            textPack.setAlignment(this, 4)
            updatePreview(binding.content.ivPreview)
        } else if (v.id == R.id.floatBtn_textAlign_center) {
            textPack.setAlignment(this, 3)
            updatePreview(binding.content.ivPreview)
        } else if (v.id == R.id.buttonAdd) {
            // On success the result carries back the same type value that came in, together with
            // the layer under tp.
            if (textPack.hasText()) {
                Analytics.logEventWithParams(
                    this,
                    "textedt_success",
                    Analytics.EventParams()
                        .putLong("elapsed_time", elapsedTime.getElapsedSeconds())
                        .putString("type", if (editType == 0) "ADD" else "EDIT")
                        .putLong("unlocked_pack_during_edit_counter", unlockedPackCount.toLong())
                        .putString(
                            "item_name",
                            textPack.fontFileName!!.replace("@", "")
                        )
                        .putString(
                            "pack_name",
                            textPack.fontName!!.replace("@", "")
                        )
                        .putString(
                            "item_path",
                            textPack.fontPath!!.replace("@", "")
                        )
                )
                setResult(
                    Activity.RESULT_OK,
                    Intent()
                        .putExtra("type", editType)
                        .putExtra("tp", textPack)
                )
                finish()
            } else {
                // With no text, the keyboard is raised on the text field and a toast asks for
                // input; the screen stays open.
                val inputMethodManager =
                    getSystemService(INPUT_METHOD_SERVICE) as InputMethodManager
                inputMethodManager.showSoftInput(
                    binding.content.etText,
                    InputMethodManager.SHOW_IMPLICIT
                )
                binding.content.etText.requestFocus()
                Toast.makeText(
                    this,
                    getString(R.string.please_enter_text),
                    Toast.LENGTH_SHORT
                )
                    .show()
            }
        } else if (v.id == R.id.buttonHideKeyboard) {
            FileUtils.hideKeyboard(this)
        }
    }

    /**
     * Opens a dialog that edits the text color when forTextColor is true and the stroke color
     * otherwise. Colors go into textPack live so the dialog can render them, OK keeps the new
     * color, and cancelling restores the color saved in oldColor.
     */
    private fun showColorPicker(title: String, forTextColor: Boolean) {
        val d = Dialog(this)
        d.requestWindowFeature(Window.FEATURE_NO_TITLE)
        d.setContentView(R.layout.alpha_editor__dialog_colorpicker)
        d.setCancelable(true)
        val colorPickerView = d.findViewById<ColorPickerView>(R.id.colorPicker)!!
        val ivPreview = d.findViewById<ImageView>(R.id.preview_image)!!
        val tvTitle = d.findViewById<TextView>(R.id.alertTitle)!!
        val btnOk = d.findViewById<Button>(R.id.dialog_ic_ok_btn)!!
        val btnCancel = d.findViewById<Button>(R.id.dialog_ic_ca_btn)!!
        val btnRandom = d.findViewById<Button>(R.id.dialog_ic_rn_btn)!!
        // Saved before any change so that cancelling can restore it.
        val oldColor = if (forTextColor) textPack.textColor else textPack.strokeColor
        when {
            // On short screens the picker is narrowed, e.g. 500dp high gets 240dp and 580dp gets
            // 260dp; 600dp and above keep the layout's width.
            resources.configuration.screenHeightDp < 550 -> {
                colorPickerView.layoutParams.width = Dimens.dpToPx(this, 240)
            }
            resources.configuration.screenHeightDp < 600 -> {
                colorPickerView.layoutParams.width = Dimens.dpToPx(this, 260)
            }
        }
        // Each pick is written into textPack at once but rendered only into the dialog's own
        // preview; the main preview keeps its old image until OK.
        colorPickerView.addColorObserver { newColor ->
            if (forTextColor) textPack.textColor = newColor.color else textPack.strokeColor =
                newColor.color
            if (textPack.text != null && textPack.text!!.isNotEmpty()) {
                if (previewBitmap != null && !previewBitmap!!.isRecycled) {
                    previewBitmap!!.recycle()
                }
                previewBitmap = textPack.renderBitmap(this@TextActivity)
                ivPreview.setImageBitmap(previewBitmap)
            }
        }
        d.setOnCancelListener { _ ->
            if (forTextColor) textPack.textColor = oldColor else textPack.strokeColor =
                oldColor
            if (previewBitmap != null && !previewBitmap!!.isRecycled) {
                previewBitmap!!.recycle()
            }
        }
        colorPickerView.setColor(oldColor)
        tvTitle.text = title
        btnOk.setOnClickListener {
            // dismiss does not trigger the cancel listener, so the picked color stays in textPack;
            // the main preview is then redrawn and the dialog bitmap freed.
            d.dismiss()
            Analytics.logEventWithParams(
                this@TextActivity, "textedt_change_color", Analytics.EventParams().putString(
                    "color_type", if (forTextColor) "font_color" else "border_color"
                )
            )
            updatePreview(binding.content.ivPreview)
            if (previewBitmap != null && !previewBitmap!!.isRecycled) {
                previewBitmap!!.recycle()
            }
        }
        btnCancel.setOnClickListener { d.cancel() }
        btnRandom.setOnClickListener {
            // nextInt yields 0 to 0xFFFFFF, formatted as six hex digits, e.g. 255 becomes #0000ff,
            // which parseColor reads as opaque blue.
            val randomColor = String.format("#%06x", Random().nextInt(0xffffff + 1))
            colorPickerView.setColor(Color.parseColor(randomColor))
        }
        d.show()
    }

    /**
     * Renders a new bitmap only for non-empty text; otherwise the last rendered image stays shown,
     * and no blank bitmap replaces it.
     */
    private fun updatePreview(iv: ImageView) {
        if (textPack.text != null && textPack.text!!.isNotEmpty()) {
            if (renderedBitmap != null && !renderedBitmap!!.isRecycled) {
                renderedBitmap!!.recycle()
            }
            renderedBitmap = textPack.renderBitmap(this@TextActivity)
            iv.setImageBitmap(renderedBitmap)
        }
    }

    /**
     * Builds a new AdHelper on each call and loads one rewarded ad with the given string; after
     * each dismissal it calls itself again, so a fresh ad is loading once the previous one has
     * been shown.
     */
    fun unlockRaldaVio(secondaryPackName: String?) {
        if (secondaryPackName.isNullOrBlank()) return
        val adHelper = AdHelper()
        val cb = object : AdHelper.RewardedListener {
            override fun onAdFailedToShow(adError: AdError) {
                Analytics.logEventWithParams(
                    this@TextActivity,
                    "textedt_unlock_failed_raldavio",
                    Analytics.EventParams()
                        .putString("reason", "AD_NOT_LOADED_YET")
                )
            }

            // The parameter shadows the field, so the activity field is named explicitly.
            override fun onAdLoaded(rewardedAd: RewardedAd) {
                this@TextActivity.rewardedAd = rewardedAd
            }

            override fun onAdFailedToLoad(loadAdError: LoadAdError) {
                // No parameter shares this name here, so this clears the activity's field.
                rewardedAd = null
            }

            override fun onAdShown() {}
            override fun onAdDismissed() {
                this@TextActivity.rewardedAd = null
                // Clears the used ad and starts loading the next one with the same string.
                unlockRaldaVio(secondaryPackName)
            }
        }
        adHelper.loadRewarded(this, secondaryPackName, cb)
    }

    @SuppressLint("LogNotTimber")
    fun showRewardedAd(onRewardEarnedListener: RaldaVioFragment.RewardCallback): Boolean {
        // Returns true once show has been called and false when no ad has loaded yet, which lets
        // the calling fragment react to a missing ad.
        return if (rewardedAd != null) {
            rewardedAd!!.show(this) { item: RewardItem ->
                onRewardEarned(
                    this,
                    this,
                    onRewardEarnedListener,
                    item
                )
            }
            true
        } else {
            Log.d(
                "ADD_TEXT_ACTIVITY",
                "The rewarded ad wasn't ready yet."
            )
            false
        }
    }

    override fun onBackPressed() {
        // Logs how long the user spent before leaving without adding, then falls back to the
        // default back handling.
        Analytics.logEventWithParams(
            this,
            "textedt_goback",
            Analytics.EventParams()
                .putLong("elapsed_time", elapsedTime.getElapsedSeconds())
                .putString("type", if (editType == 0) "ADD" else "EDIT")
        )
        super.onBackPressed()
    }

    companion object {
        private fun bindTabTitle(fonts: Array<String>, tab: TabLayout.Tab, position: Int) {
            // Strips every @ from the asset folder name for display, e.g. @Pack 1 becomes Pack 1.
            tab.setText(fonts[position].replace("@", ""))
        }

        private fun onRewardEarned(
            activityContext: Activity,
            textActivity: TextActivity,
            onRewardEarnedListener: RaldaVioFragment.RewardCallback,
            item: RewardItem
        ) {
            Log.d("ADD_TEXT_ACTIVITY", "The user earned the reward.")
            Toast.makeText(
                activityContext,
                textActivity.resources.getString(R.string.unlock_pack_toast),
                Toast.LENGTH_SHORT
            )
                .show()
            textActivity.unlockedPackCount++
            onRewardEarnedListener.onRewardEarned(item)
        }
    }
}
