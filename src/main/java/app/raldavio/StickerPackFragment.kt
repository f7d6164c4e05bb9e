/*
 * Shows one pack's sticker images from the assets in a grid and can lock the pack until a rewarded
 * ad is watched. onCreateView binds the views and builds the ad timer. onResume reloads the saved
 * unlock state and builds the adapter once. The unlock button starts the ad timer, which asks the
 * callback for an ad on each tick. A reward calls unlockPack, which saves a record, starts an
 * expiry countdown and reopens clicks. The hasLock and unlocked flags, the stored
 * UnlockedEmojiStore and the two timers are shared state, and onPause and onDestroy cancel both
 * timers.
 */
package app.raldavio

import android.app.ProgressDialog
import android.os.CountDownTimer
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.helpers.Analytics
import app.helpers.Prefs
import app.sticker.UnlockRecord
import app.sticker.UnlockedEmojiStore
import com.google.gson.Gson
import com.misaza.lib.alphaeditor.Constants
import com.misaza.lib.alphaeditor.R
import com.misaza.lib.alphaeditor.module.editor.AlphaEditorActivity
import java.io.IOException
import java.util.Locale
import java.util.concurrent.TimeUnit
import solleto.GridSpacingItemDecoration
import solleto.StickerAdapter

class StickerPackFragment : androidx.fragment.app.Fragment(),
    StickerAdapter.OnStickerClickListener {
    /**
     * Together with tickIntervalMillis this lets adTimer try showAd about ten times (5000 / 500)
     * before its onFinish reports that no ad loaded.
     */
    private val loadTimeoutMillis = 5000L
    private val tickIntervalMillis = 500L
    private val logTag: String = "EmojiStickerPackFrgmnt"

    private var recyclerView: RecyclerView? = null
    private var adapter: StickerAdapter? = null
    private var packName: String? = null

    var callback: StickerPackCallback? = null

    private var progressBar: ProgressBar? = null

    private var lockView: View? = null
    /**
     * hasLock is set only when the pack's asset folder holds a "lock" entry. unlocked comes from a
     * stored record or a reward. Clicks go through only when hasLock is false or unlocked is true.
     */
    private var hasLock: Boolean = false
    private var unlocked: Boolean = false
    private var unlockedPacks: UnlockedEmojiStore? = null
    /**
     * Filled in onCreateView from the host activity's unlockDuration, read as hours.
     */
    private var unlockDurationMillis: Long = 0
    private var expiryTimer: CountDownTimer? = null
    private var adTimer: CountDownTimer? = null

    private var countdownView: TextView? = null
    private var editorActivity: AlphaEditorActivity? = null
    private var progressDialog: ProgressDialog? = null

    private var stickerPaths: ArrayList<String>? = null

    interface StickerPackCallback {
        fun onStickerSelected(stickerPackName: String?, stickerPath : String?, stickerName: String?)
        fun showAd(rewardListener: RewardListener): Boolean
        fun cancelAd()
    }

    interface RewardListener {
        fun onRewardEarned(rewardItem: com.google.android.gms.ads.rewarded.RewardItem)
    }

    /**
     * The pack name travels in the arguments bundle, and onCreateView reads it back under the same
     * "stickerPackName" key.
     */
    companion object Factory {
        fun newInstance(stickerPackName: String?): StickerPackFragment {
            val fragment = StickerPackFragment()
            val args = android.os.Bundle()
            args.putString("stickerPackName", stickerPackName)
            fragment.arguments = args
            return fragment
        }
    }

    /**
     * Lists assets/stickers/<packName> and returns paths relative to "stickers", so a pack "cats"
     * with entries ["a.png", "lock"] yields ["cats/a.png"] and sets hasLock. A null listing or an
     * IOException gives an empty list. The lock branch calls showLockView, so lockView and
     * countdownView must already be bound.
     */
    private fun loadStickerPaths() : ArrayList<String> {
        val packName = packName
        if(activity == null || packName == null) return arrayListOf()
        val context = requireActivity().applicationContext
        val assetManager = context.assets
        val spritePath = "stickers/" + packName
        val stickerImageNamesTemp = try {
            assetManager.list(spritePath) ?: emptyArray()
        } catch (e: IOException) {
            emptyArray<String>()
        }

        val arrayList = arrayListOf<String>()

        for(s in stickerImageNamesTemp) {
            // a "lock" entry marks the pack as locked
            if(s == "lock") {
                hasLock = true
                showLockView()
                continue
            }
            arrayList.add(packName + "/" + s)
        }

        return arrayList

    }

    /**
     * Runs only when recyclerView was bound, which onCreateView does only after packName is
     * non-null, so packName!! holds here. The progress bar is hidden once the adapter is attached.
     */
    private fun setupAdapter() {
        stickerPaths = loadStickerPaths()
        adapter = context?.let {
            StickerAdapter(
                it,
                Constants.STICKER_ITEM_SIZE,
                packName!!,
                stickerPaths?: arrayListOf(),
                this
            )
        }
        recyclerView!!.adapter = adapter

        progressBar!!.isIndeterminate = false
        progressBar!!.visibility = View.GONE
    }

    /**
     * Returns without changes when there is no saved store, no pack list in it, or no record whose
     * name matches packName. A live record sets unlocked and runs a one-second countdown. An
     * expired record is locked again.
     */
    private fun loadUnlockState() {
        unlockedPacks = Prefs.getObject(activity, "unlockedEmojiStickerPacks", UnlockedEmojiStore::class.java) as UnlockedEmojiStore?

        val record :UnlockRecord = unlockedPacks?.let { store ->
            val arrList = store.getUnlockedEmojiPacks() ?: return
            Log.d(logTag, "onCreateView: $packName --- ${Gson().toJson(unlockedPacks)}")

            arrList.firstOrNull { it.name == packName } ?: return
        } ?: return

        Log.d(logTag, "onStickerPackAvailable: $packName --- duration: ${record.unlockedDuration}, time unlocked:${record.unlockedTime}")

        if (record.isUnlocked) {
            unlocked = true
            countdownView!!.visibility = View.VISIBLE

            expiryTimer?.cancel()

            // Example tick: 3,725,000 ms left gives 1 hour, 62 % 60 = 2 minutes and 3725 % 60 = 5
            // seconds.
            expiryTimer = object : CountDownTimer(record.remainingMillis, 1000) {
                override fun onTick(millisUntilFinished: Long) {
                    val hours = TimeUnit.MILLISECONDS.toHours(millisUntilFinished)
                    val minutes = TimeUnit.MILLISECONDS.toMinutes(millisUntilFinished) % TimeUnit.HOURS.toMinutes(1)
                    val seconds = TimeUnit.MILLISECONDS.toSeconds(millisUntilFinished) % TimeUnit.MINUTES.toSeconds(1)
                    countdownView!!.text = String.format(resources.getString(R.string.expired_count_down_text), hours, minutes, seconds)
                }

                // On expiry unlocked is cleared first, because showLockView does nothing while it
                // is still true.
                override fun onFinish() {
                    unlocked = false
                    showLockView()
                }
            }
            expiryTimer?.start()



        } else {
            // Ran out while the screen was away: lock again.
            unlocked = false
            showLockView()
            // Saving the store after the removal means later loads find no record for this pack.
            unlockedPacks!!.removeEmojiPack(packName!!)
            Prefs.putObject(activity, "unlockedEmojiStickerPacks", unlockedPacks)
        }
    }

    /**
     * The earlier run is cancelled first, so a second tap restarts the five-second window instead
     * of running two timers. adTimer must already exist, since onCreateView creates it.
     */
    private fun startAdUnlock(view: View?) {
        adTimer?.cancel()

        Analytics.logEventWithParams(
            context,
            "alphaedt_unlock_begin_stickerpack",
            Analytics.EventParams()
                .putString("pack_name", packName!!.replace("@", ""))
        )

        progressDialog?.show()

        (adTimer as CountDownTimer).start()
    }

    /**
     * When a pack expires or is found locked, this shows the overlay, hides the countdown and
     * removes the adapter's click listener. The onStickerClick check still blocks clicks if the
     * adapter was not yet built.
     */
    private fun showLockView() {
        if(unlocked) return
        lockView!!.visibility = View.VISIBLE
        countdownView!!.visibility = View.GONE
        adapter?.setOnStickerClickListener(null)
    }



    /**
     * Forwards a click only when a callback is set and the pack is either not locked or currently
     * unlocked.
     */
    override fun onStickerClick(view: View?, stickerPackName: String?, stickerPath : String?, stickerName: String?) {
        if(callback == null) {
            return
        }

        if(hasLock && !unlocked) return

        callback!!.onStickerSelected(stickerPackName, stickerPath, stickerName)
    }



    /**
     * Without arguments or a pack name this returns the bare layout with no views bound, and
     * onResume then skips setupAdapter.
     */
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: android.os.Bundle?): View? {
        var tmp = inflater.inflate(R.layout.sticker_pack_layout, container, false)


        if(arguments == null) return tmp

        packName = requireArguments().getString("stickerPackName", null)
        if(packName == null) return tmp

        editorActivity = activity as AlphaEditorActivity?

        recyclerView = tmp.findViewById(R.id.stickerRecyclerView)
        recyclerView?.layoutManager = GridLayoutManager(activity, 4)
        recyclerView?.addItemDecoration(GridSpacingItemDecoration(4, 20, true))

        progressBar = tmp.findViewById(R.id.progressBar)

        lockView = tmp.findViewById(R.id.lockContainer)
        countdownView = tmp.findViewById(R.id.countdown)
        val textDesc = tmp.findViewById<TextView>(R.id.textDesc)!!

        val unlockBtn = tmp.findViewById<Button>(R.id.unlockBtn)!!

        lockView?.visibility = View.GONE
        countdownView?.visibility = View.GONE

        val dur = requireActivity() as AlphaEditorActivity
        val duration = dur.unlockDuration.toInt()

        textDesc.text = resources.getString(R.string.unlock_desc_template, duration)
        // Example: a duration of 24 hours gives 24 * 1000 * 60 * 60 = 86,400,000 ms. The product
        // is computed as Int before it becomes Long.
        unlockDurationMillis = (duration*1000*60*60).toLong()

        progressDialog = ProgressDialog(activity)
        progressDialog!!.setMessage(resources.getString(R.string.connecting_to_server_please_wait))
        progressDialog!!.setCancelable(false)

        // Each tick asks the callback to show an ad. A true result cancels this timer, so onFinish
        // is never reached, and closes the dialog. The reward later arrives through the listener
        // and calls unlockPack. With no callback the ticks do nothing, and the timer still ends in
        // the failure path.
        adTimer = object : CountDownTimer(loadTimeoutMillis, tickIntervalMillis) {
            override fun onTick(millisUntilFinished: Long) {
                val cb = callback ?: return
                val success = cb.showAd(object : RewardListener {
                    override fun onRewardEarned(rewardItem: com.google.android.gms.ads.rewarded.RewardItem) {
                        unlockPack()
                    }
                })

                if (success) {
                    adTimer!!.cancel()
                    progressDialog!!.dismiss()
                }
            }

            // Reached only when no tick managed to show an ad within loadTimeoutMillis. It closes
            // the dialog, tells the host to drop the ad request, logs the failure and shows a
            // toast.
            override fun onFinish() {
                progressDialog!!.dismiss()
                callback?.cancelAd()

                Analytics.logEventWithParams(
                    context,
                    "alphaedt_unlock_failed_stickerpack",
                    Analytics.EventParams()
                        .putString("pack_name", packName!!.replace("@", ""))
                        .putString("reason", "AD_NOT_LOADED_YET")
                )

                Toast.makeText(
                    context,
                    resources.getString(R.string.rewarded_ad_failed_to_load),
                    Toast.LENGTH_SHORT
                ).show()
            }
        }

        unlockBtn.setOnClickListener { v: View? ->
            startAdUnlock(v)
        }

        return tmp
    }

    override fun onDestroy() {
        super.onDestroy()
        expiryTimer?.cancel()
        adTimer?.cancel()
        if (progressDialog != null && progressDialog!!.isShowing
        ) {
            progressDialog!!.dismiss()
        }
    }

    /**
     * Both timers stop while the fragment is paused. On resume, loadUnlockState rebuilds the
     * expiry countdown from the saved record.
     */
    override fun onPause() {
        super.onPause()
        expiryTimer?.cancel()
        adTimer?.cancel()
        if (progressDialog != null && progressDialog!!.isShowing
        ) {
            progressDialog!!.dismiss()
        }
    }

    override fun onResume() {
        super.onResume()
        loadUnlockState()
        // Without a pack name onCreateView left the views unbound, so there is no list to fill.
        if(stickerPaths == null && recyclerView != null) {
            setupAdapter()
        }
    }

    /**
     * Uses the store in memory, otherwise the saved one, otherwise a new store. It adds a record
     * that starts now and lasts unlockDurationMillis, then saves it under the shared key.
     * countdownView and adapter must be bound, because they are dereferenced with !!.
     */
    fun unlockPack(){
        if(unlockedPacks == null) {
            unlockedPacks = Prefs.getObject(activity, "unlockedEmojiStickerPacks", UnlockedEmojiStore::class.java) as UnlockedEmojiStore?

            if(unlockedPacks == null) {
                unlockedPacks = UnlockedEmojiStore()
            }
        }

        val record = UnlockRecord(packName!!, System.currentTimeMillis(), unlockDurationMillis)
        unlockedPacks!!.addEmojiPack(record)
        Prefs.putObject(activity, "unlockedEmojiStickerPacks", unlockedPacks)

        Log.d(logTag, "unlockPack: $packName --- ${Gson().toJson(unlockedPacks)}")

        // Also writes the whole store under a key equal to the pack name. loadUnlockState reads
        // only the shared "unlockedEmojiStickerPacks" key.
        Prefs.putObject(activity, packName, unlockedPacks)

        unlocked = true
        countdownView!!.visibility = View.VISIBLE

        expiryTimer?.cancel()

        expiryTimer = object : CountDownTimer(record.remainingMillis, 1000) {
            override fun onTick(millisUntilFinished: Long) {
                val hours = TimeUnit.MILLISECONDS.toHours(millisUntilFinished)
                val minutes =
                    TimeUnit.MILLISECONDS.toMinutes(millisUntilFinished) % TimeUnit.HOURS.toMinutes(
                        1
                    )
                val seconds =
                    TimeUnit.MILLISECONDS.toSeconds(millisUntilFinished) % TimeUnit.MINUTES.toSeconds(
                        1
                    )

                countdownView!!.text = String.format(
                    Locale.getDefault(),
                    resources.getString(R.string.expired_count_down_text),
                    hours,
                    minutes,
                    seconds
                )
            }

            override fun onFinish() {
                unlocked = false
                showLockView()
            }
        }
        expiryTimer?.start()

        // The listener is attached again here because showLockView removed it.
        lockView!!.visibility = View.GONE
        adapter!!.setOnStickerClickListener(this)

        Analytics.logEventWithParams(
            context,
            "alphaedt_unlock_success_stickerpack",
            Analytics.EventParams()
                .putString("pack_name", packName!!.replace("@", ""))
        )
    }
}
