package com.selmemex.ats.util

import android.net.ConnectivityManager

/**
 * Used for handling internet availability checks.
 */
class NetworkHandler(
    private val connectivityManager: ConnectivityManager?
) {

    /**
     * Checks if device has the internet connectivity
     */
    fun hasInternet(): Boolean {
        // A null manager or no active network means no internet; a network that is still
        // connecting counts as connected.
        return connectivityManager?.activeNetworkInfo?.isConnectedOrConnecting == true
    }
}
