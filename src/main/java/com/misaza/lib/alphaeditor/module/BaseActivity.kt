/*
 * Base activity that makes toolbar up navigation behave like back and keeps a count of
 * interstitials shown, logged at each change.
 */
package com.misaza.lib.alphaeditor.module

import android.os.Bundle
import android.util.Log
import androidx.appcompat.app.AppCompatActivity

abstract class BaseActivity : AppCompatActivity() {
    companion object {
        /**
         * A companion field, so every subclass instance reads and writes the same count.
         */
        private var interstitialShownCount = 0
    }

    override fun onSupportNavigateUp(): Boolean {
        onBackPressed()
        return true
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
    }

    fun initBaseActivity() {
        resetInterstitialCount()
    }

    fun incrementInterstitialCount() {
        interstitialShownCount += 1
        Log.d("BASE_ACTIVITY", "Interstitial shown counter: $interstitialShownCount")
    }

    fun resetInterstitialCount() {
        Log.d("BASE_ACTIVITY", "Reset Interstitial shown counter")
        interstitialShownCount = 0
    }
}
