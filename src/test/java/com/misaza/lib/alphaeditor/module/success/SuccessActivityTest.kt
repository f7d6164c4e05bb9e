/*
 * Checks two exits of the success screen, built from an intent with default editor options and the
 * URI of a saved file that the test never writes: sharing to an app that isn't installed shows the
 * not-installed toast, and the home menu item finishes the screen with result code 100.
 */
package com.misaza.lib.alphaeditor.module.success

import android.content.Intent
import android.net.Uri
import android.view.View
import com.misaza.cupace.R
import com.misaza.lib.alphaeditor.AlphaEditorOptions
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class SuccessActivityTest {
    private fun open(): SuccessActivity {
        val app = RuntimeEnvironment.getApplication()
        val intent = Intent(app, SuccessActivity::class.java)
            .putExtra("options", AlphaEditorOptions(app))
            .putExtra("file_uri", Uri.fromFile(File(app.filesDir, "saved.png")))
        return Robolectric.buildActivity(SuccessActivity::class.java, intent).setup().get()
    }

    @Test
    fun sharingToAnAppThatIsNotInstalledSaysSo() {
        val activity = open()
        // With activity checking on, Robolectric fails any intent that no registered activity
        // resolves, so the share target looks absent.
        shadowOf(activity.application).checkActivities(true)
        activity.requireViewById<View>(R.id.share_instagram).performClick()
        assertEquals(activity.getString(R.string.you_dont_have_app_installed, "Instagram"), ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun homeFinishesWithTheCodeTheEditorExitsOn() {
        val activity = open()
        shadowOf(activity).clickMenuItem(R.id.action_home)
        // 100 is the result code on which the editor exits, so home must finish with exactly that
        // code.
        assertEquals(100, shadowOf(activity).resultCode)
        assertTrue(activity.isFinishing)
    }
}
