package com.selmemex.ats.model

import org.json.JSONObject

/**
 * The app's settings for the SDK: isTestMode turns on logging of every level, isLoggingToFileEnabled
 * writes the log to files too.
 */
data class LRAtsConfiguration(
    val appId: String,
    val isTestMode: Boolean,
    val isLoggingToFileEnabled: Boolean
)

data class LREmailIdentifier(val email: String)

data class Envelope(val envelope: String?)

/**
 * A downloaded bloom filter: fileName is the filter's id and the name of its file at filePath;
 * inputSize is the number of records it was built for.
 */
data class BloomFilterData(
    val dealId: String,
    val filePath: String?,
    val fileName: String?,
    val expirationDate: String?,
    val salt: String?,
    val sizeInBytes: Long?,
    val inputSize: Int?,
    val accuracy: Double?,
    val creator: String?
)

/**
 * A user known by the hash userId, matched against bloom filters by md5.
 */
data class Identifier(val userId: String, val md5: String?)

data class IdentifierDeal(val userId: String, val dealId: String)

data class BloomFilterConfiguration(val id: String?)

data class SyncConfiguration(val useMobileNetwork: Boolean?, val isBackgroundSyncEnabled: Boolean?)

/**
 * The app's configuration as its configuration endpoint serves it, for example
 * {"bloomFilters":[{"id":"sports"}],"syncConfiguration":{"useMobileNetwork":true,"isBackgroundSyncEnabled":false}}
 */
data class Configuration(
    val bloomFilters: List<BloomFilterConfiguration>?,
    val syncConfiguration: SyncConfiguration?
) {
    companion object {
        fun fromJson(json: String): Configuration {
            val root = JSONObject(json)
            val filters = root.optJSONArray("bloomFilters")?.let { array ->
                (0 until array.length()).map { BloomFilterConfiguration(array.getJSONObject(it).optString("id", null)) }
            }
            val sync = root.optJSONObject("syncConfiguration")?.let {
                SyncConfiguration(it.optBoolean("useMobileNetwork"), it.optBoolean("isBackgroundSyncEnabled"))
            }
            return Configuration(filters, sync)
        }
    }
}
