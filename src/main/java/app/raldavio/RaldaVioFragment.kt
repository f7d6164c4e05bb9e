/*
 * Shows the fonts stored in the asset folder "fonts/<pack name>" as a selectable list, and covers
 * the pack with a lock overlay when that folder contains an entry named "lock". onCreateView binds
 * the views and builds the ad load timer. onResume first restores any saved unlock from Prefs
 * under "unlockedFontPacks" and then fills the list, so the unlocked flag is set before the lock
 * check runs. Tapping the unlock button polls the host's RaldaVioListener for a rewarded ad for up
 * to five seconds. The reward calls unlockPack, which saves the unlock and runs a countdown that
 * relocks the pack when it ends.
 */
package app.raldavio

import android.annotation.SuppressLint
import android.app.ProgressDialog
import android.os.Bundle
import android.os.CountDownTimer
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView
import android.widget.Button
import android.widget.ListView
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast

import androidx.fragment.app.Fragment

import com.google.android.gms.ads.rewarded.RewardItem
import com.google.gson.Gson
import com.misaza.lib.alphaeditor.R
import com.misaza.lib.alphaeditor.module.addtext.TextActivity

import app.helpers.Analytics
import app.helpers.Prefs
import app.sticker.UnlockInfo
import app.sticker.UnlockedFontStore

import solleto.FontListAdapter

import java.io.IOException
import java.util.Locale
import java.util.concurrent.TimeUnit

class RaldaVioFragment : Fragment() {

    companion object {
        /**
         * Stores the pack name in the arguments bundle under the same "raldaVioName" key that
         * onCreateView reads back; with a null name the fragment shows only the bare layout.
         */
        fun newInstance(raldaVioName: String?): RaldaVioFragment {
            val fragment = RaldaVioFragment()
            val args = Bundle()
            args.putString("raldaVioName", raldaVioName)
            fragment.arguments = args
            return fragment
        }
    }

    private val TAG = "RaldaVioFragment"
    private var raldaVioName: String? = null
    private var listView: ListView? = null
    private var progressBar: ProgressBar? = null
    private var lockView: View? = null
    private var callback: RaldaVioListener? = null
    private var itemClickListener: AdapterView.OnItemClickListener? = null
    /**
     * True while a saved or fresh unlock is active; showLockedState does nothing while it is set,
     * so it has to be decided before the list is filled.
     */
    private var unlocked = false
    private var unlockedPacks: UnlockedFontStore? = null
    /**
     * Set in onCreateView from the host's hour count and used as the duration of each new unlock.
     */
    private var unlockDurationMillis: Long = 0L
    private var expiryTimer: CountDownTimer? = null
    private var countdownText: TextView? = null

    /**
     * Polls for a rewarded ad during the window after an unlock tap; timeoutMillis and tickMillis
     * set its length and poll interval, giving up to about ten polls.
     */
    private var loadTimer: CountDownTimer? = null
    private var progressDialog: ProgressDialog? = null
    private val timeoutMillis = 5000L
    private val tickMillis = 500L



    /**
     * Implemented by the host: onFontSelected receives each tap, showRewardedAd is asked on every
     * poll and returning true ends the polling, and onTimeout is called when no poll succeeded in
     * time.
     */
    interface RaldaVioListener {
        fun onFontSelected(raldaVioName: String?, fontPath: String?, fileName: String?)

        fun showRewardedAd(callback: RewardCallback): Boolean

        fun onTimeout()
    }

    interface RewardCallback {
        fun onRewardEarned(rewardItem: RewardItem)
    }


    private fun getFontFiles(): ArrayList<String?> {
        if (activity == null || raldaVioName == null) return ArrayList()

        val assetManager = requireActivity().applicationContext.assets
        val files = try {
            assetManager.list("fonts/" + raldaVioName)
        } catch (e: IOException) {
            arrayOf<String>()
        }

        val filesArray = files ?: arrayOf<String>()
        val strings = ArrayList<String?>()

        for (file in filesArray) {
            // The "lock" entry is a marker, not a font: it is left out of the list and shows the
            // overlay unless the pack is already unlocked.
            if (file == "lock") {
                showLockedState()
            } else {
                strings.add("$raldaVioName/$file")
            }
        }
        return strings
    }

    private fun populateList() {
        // getFontFiles runs here, so the lock check repeats each time the list is filled.
        listView!!.adapter = FontListAdapter(requireActivity(), R.layout.row_text_font, getFontFiles())
        progressBar!!.isIndeterminate = false
        progressBar!!.visibility = View.GONE
    }

    /**
     * Reads the saved store and looks only at the first entry named after this pack: if it is
     * still unlocked the countdown resumes from its remaining time, otherwise the entry is deleted
     * and the store saved again.
     */
    private fun restoreUnlockState() {
        unlockedPacks = Prefs.getObject(activity, "unlockedFontPacks", UnlockedFontStore::class.java) as UnlockedFontStore?

        if (unlockedPacks != null && unlockedPacks!!.getUnlockedFontPacks() != null) {
            Log.d(TAG,"onCreateView: " + raldaVioName + " --- " + Gson().toJson(unlockedPacks))

            for (pack in unlockedPacks!!.getUnlockedFontPacks()!!) {
                if (pack.name == raldaVioName) {
                    Log.d(TAG, "onRaldaVioAvailable: " + raldaVioName + " --- duration: " +
                            pack.unlockedDuration + ", time unlocked:" + pack.unlockedTime)

                    if (pack.isUnlocked) {
                        unlocked = true
                        countdownText!!.visibility = View.VISIBLE

                        expiryTimer?.cancel() // stop previous timer if any

                        val remaining = pack.remainingMillis

                        expiryTimer = object : CountDownTimer(remaining, 1000) {
                            override fun onTick(millisUntilFinished: Long) {
                                val hours = TimeUnit.MILLISECONDS.toHours(millisUntilFinished)
                                // For 3,723,000 ms this gives 1 hour, 62 % 60 = 2 minutes and 3723
                                // % 60 = 3 seconds, which fill the countdown string.
                                val minutes = TimeUnit.MILLISECONDS.toMinutes(millisUntilFinished) % TimeUnit.HOURS.toMinutes(1)
                                val seconds = TimeUnit.MILLISECONDS.toSeconds(millisUntilFinished) % TimeUnit.MINUTES.toSeconds(1)
                                val time = String.format(this@RaldaVioFragment.resources.getString(R.string.expired_count_down_text), hours, minutes, seconds)
                                countdownText!!.text = time
                            }

                            // Only clears the flag and shows the overlay; the expired entry stays
                            // saved until restoreUnlockState removes it on a later resume.
                            override fun onFinish() {
                                unlocked = false
                                showLockedState() // Auto-lock after expiry
                            }
                        }.start()
                    } else {
                        unlockedPacks!!.removeRaldaVio(raldaVioName!!)
                        Prefs.putObject(activity, "unlockedFontPacks", unlockedPacks)
                    }
                    break
                }
            }
        }
    }

   /**
    * Cancelling first restarts the five-second window from zero on a repeated tap; "@" is stripped
    * from the pack name for the analytics parameter.
    */
   private fun onUnlockClick(v: View) {
        loadTimer?.cancel()
        Analytics.logEventWithParams(context,"textedt_unlock_begin_raldavio", Analytics.EventParams().putString("pack_name",(raldaVioName!!.replace("@",""))))
        progressDialog!!.show()
        loadTimer!!.start()
    }

    private fun onItemClick(adapterView: AdapterView<*>?, view: View?, position: Int, id: Long) {
        val path = listView?.getItemAtPosition(position) as String
        callback?.onFontSelected(raldaVioName, path, getFileName(path))
    }

    /**
     * Disables selection by removing the click listener; unlockPack restores it from
     * itemClickListener.
     */
    private fun showLockedState() {
        if (!unlocked) {
            lockView!!.visibility = View.VISIBLE
            countdownText!!.visibility = View.GONE
            listView!!.onItemClickListener = null
        }
    }

    /**
     * Runs from the reward callback. Reuses the cached store, else the saved one, else a new one,
     * adds an entry starting now with the configured duration, saves it, starts the same countdown
     * as restoreUnlockState and removes the overlay.
     */
    fun unlockPack() {

        unlockedPacks = (unlockedPacks ?: Prefs.getObject(activity, "unlockedFontPacks", UnlockedFontStore::class.java)) as UnlockedFontStore?
        unlockedPacks = unlockedPacks ?: UnlockedFontStore()

        val pack = UnlockInfo(raldaVioName!!, System.currentTimeMillis(), unlockDurationMillis)
        unlockedPacks!!.addRaldaVio(pack)
        Prefs.putObject(activity, "unlockedFontPacks", unlockedPacks)

        Log.d(TAG, "unlockPack: " + raldaVioName + " --- " + Gson().toJson(unlockedPacks))
        Prefs.putObject(activity,raldaVioName,unlockedPacks)
        unlocked = true
        countdownText!!.visibility = View.VISIBLE

        expiryTimer?.cancel() // stop previous timer if any

        val remaining = pack.remainingMillis

        expiryTimer = object : CountDownTimer(remaining, 1000) {
            override fun onTick(millisUntilFinished: Long) {
                val hours = TimeUnit.MILLISECONDS.toHours(millisUntilFinished)
                val minutes = TimeUnit.MILLISECONDS.toMinutes(millisUntilFinished) % TimeUnit.HOURS.toMinutes(1)
                val seconds = TimeUnit.MILLISECONDS.toSeconds(millisUntilFinished) % TimeUnit.MINUTES.toSeconds(1)
                val time = String.format(Locale.getDefault(), this@RaldaVioFragment.resources.getString(R.string.expired_count_down_text), hours, minutes, seconds)
                countdownText!!.text = time
            }

            override fun onFinish() {
                unlocked = false
                showLockedState() // Auto-lock after expiry
            }
        }.start()


        // Hide overlay and enable clicking
        lockView!!.visibility = View.GONE
        listView!!.onItemClickListener = itemClickListener

        Analytics.logEventWithParams(context,"textedt_unlock_success_raldavio", Analytics.EventParams().putString("pack_name",(raldaVioName!!.replace("@",""))))

    }




    fun setCallback(callback: RaldaVioListener?) {
        this.callback = callback
    }


    /**
     * Returns the text after the last slash, so "Serif/a.ttf" gives "a.ttf"; a path without a
     * slash comes back unchanged.
     */
    fun getFileName(path: String): String? {
        var path = path
        if (path.contains("/")) {
            val i: Int = path.lastIndexOf('/')
            path = path.substring(i + 1)
        }
        return path
    }

    @SuppressLint("MissingInflatedId")
    override fun onCreateView(
        layoutInflater: LayoutInflater,
        viewGroup: ViewGroup?,
        bundle: Bundle?
    ): View? {
        val root = layoutInflater.inflate(R.layout.pager_font, viewGroup, false)

        // Without arguments or a name the views and timers stay null; onResume checks listView
        // before filling the list.
        if (arguments == null) {
            return root
        }
        raldaVioName = requireArguments().getString("raldaVioName", null)
        if (raldaVioName == null) {
            return root
        }

        listView = root.findViewById<ListView>(R.id.listView)
        progressBar = root.findViewById<ProgressBar>(R.id.progressBar)
        lockView = root.findViewById<View>(R.id.lockView_font)
        countdownText = root.findViewById(R.id.countdownText_font)

        val lockText = root.findViewById<TextView>(R.id.lockText_font)!!
        val lockButton = root.findViewById<Button>(R.id.lockButton_font)!!

        lockView?.visibility = View.GONE  //show when font pack is locked
        countdownText?.visibility = View.GONE


        // The host must be a TextActivity, since unlockDuration is read through this cast; for
        // example, 24 hours becomes 86,400,000 ms below.
        val unlockDurationHours = (requireActivity() as TextActivity).unlockDuration.toInt()
        lockText.text = getResources().getString(R.string.watch_10_to_10, unlockDurationHours)
        unlockDurationMillis = (unlockDurationHours * 3600000).toLong() // Convert hours to millis

        progressDialog = ProgressDialog(activity)
        progressDialog?.setMessage(resources.getString(R.string.loading_ad))
        // Not cancelable, so the dialog stays until the load timer dismisses it on success or
        // timeout.
        progressDialog?.setCancelable(false)

        loadTimer = object : CountDownTimer(timeoutMillis, tickMillis) {
            override fun onTick(p0: Long) {
                // Each tick asks the host to show an ad; a true result cancels the timer so
                // onFinish never reports a timeout, and the reward arrives later through
                // onRewardEarned.
                if(callback?.showRewardedAd(object : RewardCallback{
                        override fun onRewardEarned(rewardItem: RewardItem) {
                            unlockPack()
                        }
                    }) == true) {
                    loadTimer?.cancel()
                    progressDialog?.dismiss()
            }
            }

            // Reached only when no poll returned true within timeoutMillis: the dialog closes, the
            // host and analytics are told, and a toast tells the user.
            override fun onFinish() {
                progressDialog?.dismiss()
                callback?.onTimeout()
                Analytics.logEventWithParams(context,"textedt_unlock_failed_raldavio", Analytics.EventParams()
                    .putString("pack_name",(raldaVioName!!.replace("@","")))
                    .putString("reason","AD_NOT_LOADED_YET"))
                Toast.makeText(context, getResources().getString(R.string.ad_not_loaded_yet), Toast.LENGTH_SHORT).show()
            }
        }

        // Handle unlock button click
        lockButton.setOnClickListener { v -> onUnlockClick(v) }

        // Kept in a field so unlockPack can reattach it after showLockedState has removed it.
        itemClickListener = AdapterView.OnItemClickListener { adapterView: AdapterView<*>?, view: View?, position: Int, id: Long -> onItemClick(adapterView, view, position, id) }
        listView?.onItemClickListener = itemClickListener

        return root
    }

    override fun onDestroy() {
        super.onDestroy()
        expiryTimer?.cancel()
        loadTimer?.cancel()
        if (progressDialog?.isShowing == true) progressDialog?.dismiss()
    }


    /**
     * The countdown and ad polling stop whenever the fragment pauses; onResume restarts the
     * countdown from the saved remaining time, but an interrupted unlock attempt needs a new tap.
     */
    override fun onPause() {
        super.onPause()
        expiryTimer?.cancel()
        loadTimer?.cancel()
        if (progressDialog?.isShowing == true) progressDialog?.dismiss()
    }

    override fun onResume() {
        super.onResume()
        // Has to run before the list is filled, so that a valid unlock sets the flag that keeps
        // the "lock" marker from showing the overlay.
        restoreUnlockState()
        // Without a pack name onCreateView left the views unbound, so there is no list to fill.
        if (listView != null) populateList()
    }


}
