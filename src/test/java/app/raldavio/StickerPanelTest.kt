package app.raldavio

import android.os.Bundle
import android.os.Looper
import android.view.View
import android.widget.Button
import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.RecyclerView
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.FullScreenContentCallback
import com.google.android.gms.ads.MobileAds
import com.google.android.gms.ads.OnUserEarnedRewardListener
import com.google.android.gms.ads.rewarded.RewardItem
import com.google.android.gms.ads.rewarded.RewardedAd
import com.google.android.gms.ads.rewarded.RewardedAdLoadCallback
import com.google.android.material.tabs.TabLayout
import com.google.firebase.remoteconfig.FirebaseRemoteConfig
import com.misaza.cupace.R
import java.time.Duration
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowToast

/** Test-only host giving the sticker panel what the editor gives it: remote-config unlock hours, a rewarded ad, the callback. */
class StickerHostActivity : AppCompatActivity(), StickerPackFragment.Host {
    override var unlockDuration: Long = 1
    val selected = ArrayList<String?>()
    private var rewardedAd: RewardedAd? = null

    private val callbacks = object : StickerPackFragment.StickerPackCallback {
        override fun onStickerSelected(stickerPackName: String?, stickerPath: String?, stickerName: String?) {
            selected.add(stickerPath)
        }

        override fun showAd(rewardListener: StickerPackFragment.RewardListener): Boolean {
            val ad = rewardedAd ?: return false
            ad.show(this@StickerHostActivity) { rewardListener.onRewardEarned(it) }
            return true
        }

        override fun cancelAd() = loadAd()
    }

    private fun loadAd() = RewardedAd.load(this, "rewarded-sticker", AdRequest.Builder().build(),
        object : RewardedAdLoadCallback() {
            override fun onAdLoaded(ad: RewardedAd) { rewardedAd = ad }
        })

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val config = FirebaseRemoteConfig.getInstance()
        config.setDefaultsAsync(R.xml.remote_config_defaults)
        unlockDuration = config.getLong("unlock_emoji_sticker_pack_duration")
        loadAd()
        supportFragmentManager.beginTransaction()
            .replace(android.R.id.content, StickerTabsFragment.newInstance(callbacks)).commit()
    }
}

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [ShadowAssetFolders::class])
class StickerPanelTest {
    private fun idle(ms: Long = 100) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))

    /** Opens the host on the pack at [tab] and returns that pack's page. */
    private fun open(tab: Int): Pair<StickerHostActivity, View> {
        val host = Robolectric.buildActivity(StickerHostActivity::class.java).setup().get()
        idle()
        host.requireViewById<TabLayout>(R.id.tab_layout).getTabAt(tab)!!.select()
        idle()
        return host to host.supportFragmentManager.findFragmentByTag("f$tab")!!.requireView()
    }

    private fun tapSticker(page: View, position: Int) =
        page.requireViewById<RecyclerView>(R.id.stickerRecyclerView).findViewHolderForAdapterPosition(position)!!.itemView.performClick()

    @After
    fun noFill() {
        MobileAds.testFill = null
    }

    @Test
    fun showsATabPerPackAndHandsATappedStickerToTheHost() {
        val (host, page) = open(0)
        val tabs = host.requireViewById<TabLayout>(R.id.tab_layout)
        assertEquals(listOf("Basic", "Shapes"), (0 until tabs.tabCount).map { tabs.getTabAt(it)!!.text.toString() })
        assertEquals(3, page.requireViewById<RecyclerView>(R.id.stickerRecyclerView).adapter!!.itemCount)
        tapSticker(page, 0)
        assertEquals(listOf("@Basic/blue_square.png"), host.selected)
    }

    @Test
    fun lockedPackRefusesStickersAndStaysLockedWhenNoAdFills() {
        val (host, page) = open(1)
        tapSticker(page, 0)
        page.requireViewById<Button>(R.id.unlockBtn).performClick()
        idle(6000)
        assertEquals(host.getString(R.string.rewarded_ad_failed_to_load), ShadowToast.getTextOfLatestToast())
        assertEquals(View.VISIBLE, page.requireViewById<View>(R.id.lockContainer).visibility)
        tapSticker(page, 0)
        assertEquals(emptyList<String>(), host.selected)
    }

    @Test
    fun rewardUnlocksThePackAcrossARestartUntilItsHoursRunOut() {
        MobileAds.testFill = MobileAds.Fill { _, _ ->
            object : RewardedAd() {
                override fun getFullScreenContentCallback(): FullScreenContentCallback? = null
                override fun setFullScreenContentCallback(callback: FullScreenContentCallback?) {}
                override fun show(activity: android.app.Activity, listener: OnUserEarnedRewardListener) =
                    listener.onUserEarnedReward(object : RewardItem {})
            }
        }
        open(1).second.requireViewById<Button>(R.id.unlockBtn).performClick()
        idle(1000)

        val (host, page) = open(1)
        assertEquals(View.GONE, page.requireViewById<View>(R.id.lockContainer).visibility)
        tapSticker(page, 0)
        assertEquals(listOf("@Shapes/orange_diamond.png"), host.selected)

        idle(Duration.ofHours(host.unlockDuration).toMillis() + 1000)
        assertEquals(View.VISIBLE, page.requireViewById<View>(R.id.lockContainer).visibility)
        tapSticker(page, 1)
        assertEquals(1, host.selected.size)
    }
}
