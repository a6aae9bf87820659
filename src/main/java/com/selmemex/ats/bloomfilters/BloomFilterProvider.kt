/*
 * Keeps a local set of bloom filters in step with the network and the configuration, and tests
 * identifiers against the filter files on disk. The network provider, cache and configuration
 * storage are all nullable, and every call on them goes through a safe call, so a null
 * collaborator just skips that step. A download saves the new filter metadata, then reads the
 * cached hashed identifiers and matches them against each new filter. Any matches are stored as
 * identifier-deal pairs. The two remove methods prune cache entries and their files by
 * configuration membership or by expiration date.
 */
package com.selmemex.ats.bloomfilters

import com.selmemex.ats.model.BloomFilterData
import com.selmemex.ats.model.Identifier
import com.selmemex.ats.model.IdentifierDeal
import com.selmemex.ats.storage.ConfigurationStorage
import com.selmemex.ats.util.DateTimeHandler
import com.selmemex.identity.bloom.BloomFilterActual
import java.io.File
import java.util.Calendar

open class BloomFilterProvider(
    val bloomFilterNetworkProvider: BloomFilterNetworkProvider?,
    val bloomFilterCache: BloomFilterCache?,
    val configurationStorage: ConfigurationStorage?
) {


    /**
     * Removes all BloomFilters that are cached and are no longer featured in the configuration
     */
    suspend fun removeNonExistingBloomFilters() {
        // A null configuration or filter list returns before anything is deleted. An empty list
        // instead leaves no IDs to match, so every cached filter is removed.
        val currentBloomFilterIDs =
            configurationStorage?.getConfiguration()?.bloomFilters?.map { it.id } ?: return
        // Cached entries are matched to configuration IDs by fileName, not by dealId. Deletion
        // then uses dealId for the cache entry and filePath for the file.
        getAllBloomFilters()?.filter { bloomFilterData ->
            !currentBloomFilterIDs.contains(bloomFilterData.fileName)
        }?.forEach { bloomFilterData ->
            deleteBloomFilterForDeal(bloomFilterData.dealId)
            configurationStorage?.deleteFile(bloomFilterData.filePath)
        }
    }

    /**
     * Removes all BloomFilters that are cached and has expired compared to current date
     */
    suspend fun removeExpiredBloomFilters() {
        // Today's date is computed once, so every filter in this pass is compared against the same
        // value.
        val currentDate = DateTimeHandler.calendarToDate(Calendar.getInstance())
        getAllBloomFilters()?.forEach { bloomFilter ->
            val isBloomFilterOutOfDate =
                DateTimeHandler.isDateNewer(
                    bloomFilter.expirationDate,
                    currentDate
                )
            // When isDateNewer reports true for the expiration date against today, both the cache
            // entry and the file on disk are removed.
            if (isBloomFilterOutOfDate) {
                deleteBloomFilterForDeal(bloomFilter.dealId)
                configurationStorage?.deleteFile(bloomFilter.filePath)
            }
        }
    }

    /** Downloads BloomFilters from network and cache the files
     */
    open suspend fun downloadBloomFilters() {
        val map = bloomFilterNetworkProvider?.downloadBloomFilters()
        // Null map values are dropped. The return inside ifEmpty exits the whole function, so an
        // empty or null result saves nothing and skips matching.
        val bloomFilterDataList = map?.values?.filterNotNull()?.let { list ->
            list.ifEmpty { return }
        } ?: return
        bloomFilterCache?.saveBloomFilters(bloomFilterDataList)
        // Identifiers are read after the save, and only the just-downloaded filters are checked
        // against them.
        val cachedIdentifiers = bloomFilterCache?.getAllIdentifiersThatHaveDeal()
        updateCachedDeals(cachedIdentifiers, bloomFilterDataList)
    }


    /**
     * Returns all cached BloomFilterData
     */
    open suspend fun getAllBloomFilters(): List<BloomFilterData>? {
        return bloomFilterCache?.getAllBloomFilters()
    }

    suspend fun deleteBloomFilterForDeal(dealID: String) {
        bloomFilterCache?.deleteBloomFilterForDeal(dealID)
    }

    suspend fun deleteAllBloomFilters() {
        bloomFilterCache?.deleteAllBloomFilters()
    }

    /** Returns list of the deal ids for files
     */
    suspend fun getDealIDsFromCachedBloomFilters(): List<String> {
        val dealIds = mutableListOf<String>()
        // This collects fileName values, which removeNonExistingBloomFilters treats as
        // configuration IDs. Entries with a null fileName are left out.
        getAllBloomFilters()?.let { list ->
            list.forEach { bloomFilterData ->
                bloomFilterData.fileName?.let { dealId -> dealIds.add(dealId) }
            }
        }
        return dealIds
    }

    /** Returns bloom filters that a user ID exists on
     */
    suspend fun getBloomFilterDataForUser(
        userID: String
    ): List<BloomFilterData> {
        val matchingFilters = mutableListOf<BloomFilterData>()
        getAllBloomFilters()?.let { list ->
            list.forEach { bloomFilterData ->
                val bloomFilterFile = bloomFilterData.filePath?.let { File(it) }
                bloomFilterFile?.let { file ->
                    if (file.exists()) {
                        // A null salt, inputSize or accuracy falls back to "", 0 or 0.0. The
                        // userID is tested as given, whereas updateCachedDeals tests each
                        // identifier's md5 value.
                        val bloomLoaded = BloomFilterActual(
                            file.readBytes(),
                            bloomFilterData.salt ?: "",
                            bloomFilterData.inputSize ?: 0,
                            bloomFilterData.accuracy ?: 0.0
                        )
                        val exist = bloomLoaded.exists(userID)
                        if (exist) {
                            matchingFilters.add(bloomFilterData)
                        }
                    }
                }
            }
        }
        return matchingFilters.toList()
    }


    /**
     * Updates cached deals with new bloomFilterData (takes the passed in list of hashed identifiers and new
     * bloom filters and checks which hashed identifiers are in which bloom filters and then updates the database)
     */
    private suspend fun updateCachedDeals(
        identifiers: List<Identifier>?,
        newBloomFilters: List<BloomFilterData>
    ) {
        // With no identifiers or no new filters there is nothing to match, so no database write
        // happens.
        if (identifiers.isNullOrEmpty() || newBloomFilters.isEmpty()) {
            return
        }
        val matchedDeals = mutableListOf<IdentifierDeal>()
        newBloomFilters.forEach {
            val bloomFilterFile = it.filePath?.let { filepath -> File(filepath) }
            bloomFilterFile?.let { file ->
                if (file.exists()) {
                    val bloomFilter = BloomFilterActual(
                        file.readBytes(),
                        it.salt ?: "",
                        it.inputSize ?: 0,
                        it.accuracy ?: 0.0
                    )
                    // Identifiers whose md5 is null are skipped. An identifier found in two
                    // filters yields two IdentifierDeal pairs, one per dealId.
                    identifiers.forEach { identifier ->
                        identifier.md5?.let { hashedIdentifier ->
                            if (bloomFilter.exists(hashedIdentifier)) {
                                matchedDeals.add(IdentifierDeal(identifier.userId, it.dealId))
                            }
                        }
                    }
                }
            }
        }
        // The database is written only when at least one pair matched.
        if (matchedDeals.isNotEmpty()) {
            bloomFilterCache?.databaseManager?.saveIdentifierDeal(matchedDeals)
        }
    }

}
