/*
 * Keeps the SDK's shared state in one object and runs its work on an IO coroutine scope.
 * initialize needs the Context that LRAtsInitProvider stores. It configures logging on the
 * caller's thread, then loads the app's configuration. Only when that load succeeds does it store
 * the database and the configuration, report success, and prune and download the bloom filters.
 * getEnvelope refuses until that configuration is set and until hasConsent allows it; it then
 * hashes the address, saves the identifier and fetches the envelope.
 */
package com.selmemex.ats

import android.app.DownloadManager
import android.content.Context
import android.net.ConnectivityManager
import android.preference.PreferenceManager
import com.selmemex.ats.bloomfilters.BloomFilterCache
import com.selmemex.ats.bloomfilters.BloomFilterNetworkProvider
import com.selmemex.ats.bloomfilters.BloomFilterProvider
import com.selmemex.ats.callbacks.LRCompletionHandlerCallback
import com.selmemex.ats.callbacks.LREnvelopeCallback
import com.selmemex.ats.database.DatabaseManager
import com.selmemex.ats.model.Envelope
import com.selmemex.ats.model.Identifier
import com.selmemex.ats.model.LRAtsConfiguration
import com.selmemex.ats.model.LREmailIdentifier
import com.selmemex.ats.storage.ConfigurationStorage
import com.selmemex.ats.util.ConsentHandler
import com.selmemex.ats.util.Constants
import com.selmemex.ats.util.NetworkHandler
import com.selmemex.ats.util.SelmeMexLoggingHandler
import com.selmemex.ats.util.logW
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.OkHttpClient
import okhttp3.Request
import org.json.JSONObject
import java.io.File
import java.security.MessageDigest

/**
 * The SDK's entry point, shared by the whole app. Callbacks are called on a background thread.
 */
object LRAtsManager {
    /**
     * SupervisorJob keeps one failed coroutine from cancelling the scope and every later launch;
     * IO suits the blocking execute calls and disk work.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    private val client = OkHttpClient()
    /**
     * This field is set only after a successful initialize and is never cleared, so a later failed
     * initialize leaves an earlier configuration in place; getEnvelope treats null as not
     * initialised.
     */
    private var configuration: LRAtsConfiguration? = null
    private var databaseManager: DatabaseManager? = null
    private var hasConsentForNoLegislation = false

    /**
     * Sets the SDK up for the app id: logging, then its configuration; the callback is told, and
     * the bloom filters are synced in the background.
     */
    fun initialize(configuration: LRAtsConfiguration, callback: LRCompletionHandlerCallback) {
        // With no Context the callback runs at once on the caller's thread, not in the background.
        val context = LRAtsManagerHelper.context
            ?: return callback.invoke(false, LRError("No application context: the SDK's initializer has not run"))
        SelmeMexLoggingHandler.setup()
        SelmeMexLoggingHandler.isLoggingEnabled = configuration.isTestMode
        SelmeMexLoggingHandler.isLoggingToFileEnabled = configuration.isLoggingToFileEnabled
        SelmeMexLoggingHandler.logFilePath = File(context.filesDir, "logs")
        scope.launch {
            val storage = ConfigurationStorage(context.filesDir)
            val networkHandler = NetworkHandler(context.getSystemService(ConnectivityManager::class.java))
            val configurationProvider = ConfigurationProvider(storage, client, networkHandler)
            // A non-null error ends here, before any field is set: either a 404 for an unknown app
            // id, or no network and no stored configuration.
            configurationProvider.loadConfiguration(configuration.appId)?.let {
                return@launch callback.invoke(false, it)
            }
            val database = DatabaseManager(context)
            val bloomFilterProvider = bloomFilterProvider(context, configurationProvider, database, storage)
            // databaseManager is assigned before configuration, the field that getEnvelope checks.
            databaseManager = database
            this@LRAtsManager.configuration = configuration
            // Success is reported before the filters sync, so callers cannot wait for the download
            // through this callback.
            callback.invoke(true, null)
            bloomFilterProvider.removeExpiredBloomFilters()
            bloomFilterProvider.removeNonExistingBloomFilters()
            bloomFilterProvider.downloadBloomFilters()
        }
    }

    /** The bloom-filter provider over the app's DownloadManager, files and database. */
    internal fun bloomFilterProvider(
        context: Context,
        configurationProvider: ConfigurationProvider,
        database: DatabaseManager,
        storage: ConfigurationStorage
    ) = BloomFilterProvider(
        BloomFilterNetworkProvider(
            configurationProvider,
            context.getSystemService(DownloadManager::class.java),
            client,
            context.contentResolver,
            File(context.filesDir, "bloomfilters")
        ),
        BloomFilterCache(database),
        storage
    )

    /**
     * Gets the envelope for the e-mail address, once the SDK is initialised and the user has given
     * consent. The address's md5 is saved for the deals of later bloom-filter syncs.
     */
    fun getEnvelope(identifier: LREmailIdentifier, callback: LREnvelopeCallback) {
        val appId = configuration?.appId
            ?: return callback.invoke(null, LRError("LRAtsManager is not initialized"))
        // Consent is read once, at call time on the caller's thread; a later change does not
        // affect a request already launched.
        if (!hasConsent()) {
            return callback.invoke(null, LRError("No consent: the user has not given consent for an envelope"))
        }
        scope.launch {
            val email = identifier.email.trim().lowercase()
            val md5 = hash("MD5", email)
            val sha1 = hash("SHA-1", email)
            val sha256 = hash("SHA-256", email)
            // The SHA-256 is the user id, so the same address always overwrites its own row, and
            // the row is saved before the request whatever its outcome.
            databaseManager?.saveIdentifier(Identifier(sha256, md5))
            val url = Constants.envelopeUrl.toHttpUrl().newBuilder()
                .addQueryParameter("appId", appId)
                .addQueryParameter("md5", md5)
                .addQueryParameter("sha1", sha1)
                .addQueryParameter("sha256", sha256)
                .build()
            // The catch turns IO failures, a non-JSON body or a missing "envelope" key into an
            // LRError, so the callback is still called.
            val result = try {
                client.newCall(Request.Builder().url(url).build()).execute().use { response ->
                    if (response.isSuccessful) {
                        Envelope(JSONObject(response.body!!.string()).getString("envelope"))
                    } else {
                        LRError("Envelope request failed with HTTP ${response.code}")
                    }
                }
            } catch (e: Exception) {
                logW(this@LRAtsManager, "Envelope request failed. ${e.message}")
                LRError("Envelope request failed: ${e.message}")
            }
            // Exactly one of the two arguments is non-null, and the callback runs once, on an IO
            // thread.
            if (result is Envelope) callback.invoke(result, null) else callback.invoke(null, result as LRError)
        }
    }

    fun setHasConsentForNoLegislation(hasConsentForNoLegislation: Boolean) {
        this.hasConsentForNoLegislation = hasConsentForNoLegislation
    }

    /**
     * The IAB keys in the app's default SharedPreferences decide: GDPR when it applies, else CCPA
     * when its string is set, else the flag for no legislation.
     */
    private fun hasConsent(): Boolean {
        val preferences = PreferenceManager.getDefaultSharedPreferences(LRAtsManagerHelper.context)
        val ccpaString = preferences.getString("IABUSPrivacy_String", null)
        val purposeString = preferences.getString("IABTCF_PurposeConsents", null)
        val vendorString = preferences.getString("IABTCF_VendorConsents", null)
        val consentHandler = ConsentHandler(ccpaString, purposeString, vendorString)
        // gdprApplies counts only when it is exactly 1, and it then overrides a stored CCPA
        // string. A CCPA string that is present, even an empty one, overrides the flag.
        return when {
            preferences.getInt("IABTCF_gdprApplies", 0) == 1 -> consentHandler.hasConsent(vendorString, purposeString)
            ccpaString != null -> consentHandler.hasConsent(ccpaString)
            else -> hasConsentForNoLegislation
        }
    }

    /**
     * Each digest byte becomes two lowercase hex digits, so -1 gives "ff" and 10 gives "0a". MD5,
     * SHA-1 and SHA-256 therefore yield 32, 40 and 64 characters; toByteArray encodes as UTF-8.
     */
    private fun hash(algorithm: String, value: String): String =
        MessageDigest.getInstance(algorithm).digest(value.toByteArray()).joinToString("") { "%02x".format(it) }
}
