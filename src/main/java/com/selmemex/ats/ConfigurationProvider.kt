package com.selmemex.ats

import com.selmemex.ats.model.Configuration
import com.selmemex.ats.storage.ConfigurationStorage
import com.selmemex.ats.util.Constants
import com.selmemex.ats.util.NetworkHandler
import com.selmemex.ats.util.logW
import okhttp3.OkHttpClient
import okhttp3.Request
import java.io.IOException

/**
 * Holds the app's configuration: fetched from the configuration endpoint when there is internet,
 * else the one stored on the device.
 */
class ConfigurationProvider(
    private val configurationStorage: ConfigurationStorage,
    private val client: OkHttpClient,
    private val networkHandler: NetworkHandler
) {
    var configuration: Configuration? = null
        private set

    /** Loads the configuration for appId; returns the error when there is none to be had. */
    fun loadConfiguration(appId: String): LRError? {
        if (networkHandler.hasInternet()) {
            val request = Request.Builder().url(Constants.configurationUrl + appId).build()
            try {
                client.newCall(request).execute().use { response ->
                    if (response.code == 404) {
                        return LRError("Unknown app id: $appId")
                    }
                    if (response.isSuccessful) {
                        val json = response.body!!.string()
                        configuration = Configuration.fromJson(json)
                        configurationStorage.saveConfiguration(json)
                        return null
                    }
                    logW(this, "Configuration request failed with HTTP ${response.code}")
                }
            } catch (e: IOException) {
                logW(this, "Configuration request failed. ${e.message}")
            }
        }
        configuration = configurationStorage.getConfiguration()
        return if (configuration == null) LRError("No configuration for app id: $appId") else null
    }
}
