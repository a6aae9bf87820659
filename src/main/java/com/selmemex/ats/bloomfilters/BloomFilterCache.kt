/*
 * Wraps an optional DatabaseManager for bloom filter storage and passes each call straight
 * through. When the manager is null, every write does nothing and every read returns null.
 */
package com.selmemex.ats.bloomfilters

import com.selmemex.ats.database.DatabaseManager
import com.selmemex.ats.model.BloomFilterData
import com.selmemex.ats.model.Identifier

class BloomFilterCache(val databaseManager: DatabaseManager?) {

    suspend fun saveBloomFilters(bloomFilterData: List<BloomFilterData>) {
        val dbManager = databaseManager ?: return
        dbManager.saveBloomFilter(bloomFilterData)
    }

    /**
     * Null means no database manager is set, so callers can tell a missing store from an empty
     * list.
     */
    suspend fun getAllBloomFilters(): List<BloomFilterData>? {
        val dbManager = databaseManager ?: return null
        return dbManager.getAllBloomFilters()
    }

    suspend fun getAllIdentifiersThatHaveDeal(): List<Identifier>? {
        val dbManager = databaseManager ?: return null
        return dbManager.getUniqueIdentifiers()
    }

    suspend fun deleteBloomFilterForDeal(dealID: String) {
        val dbManager = databaseManager ?: return
        dbManager.deleteBloomFilterForDeal(dealID)
    }

    suspend fun deleteAllBloomFilters() {
        val dbManager = databaseManager ?: return
        dbManager.deleteAllBloomFilters()
    }
}
