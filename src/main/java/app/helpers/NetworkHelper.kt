/*
 * Reports whether the active network uses cellular, Wi-Fi or ethernet transport, and any other
 * transport counts as unavailable. Before API 23 it falls back to NetworkInfo.isConnected.
 */
package app.helpers

import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.Build

class NetworkHelper {

    companion object {
        fun isNetworkAvailable(context: Context): Boolean {
            val manager = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager

            return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                val networkCapabilities =
                    manager.getNetworkCapabilities(manager.activeNetwork)

                // Null capabilities, as when there is no active network, skip the when and reach
                // the false below.
                if (networkCapabilities != null) {
                    when {
                        networkCapabilities.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR) -> return true
                        networkCapabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) -> return true
                        networkCapabilities.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET) -> return true
                        else -> return false
                    }
                }

                false
            } else {
                try {
                    val activeNetwork = manager.activeNetworkInfo

                    // A null activeNetworkInfo gives false through the == true comparison, and a
                    // NullPointerException from the manager also yields false.
                    activeNetwork?.isConnected == true
                } catch (_: NullPointerException) {
                    false
                }
            }
        }
    }
}
