/*
 * Maps the SDK's records to three SQLite tables through two private helpers. replace writes each
 * row with CONFLICT_REPLACE, so a row with an existing primary key takes the old row's place.
 * query reads a whole table and turns each cursor row into a value by column index. Those indexes
 * follow the column order of the CREATE TABLE statements in onCreate.
 */
package com.selmemex.ats.database

import android.content.ContentValues
import android.content.Context
import android.database.Cursor
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper
import com.selmemex.ats.model.BloomFilterData
import com.selmemex.ats.model.Identifier
import com.selmemex.ats.model.IdentifierDeal

/**
 * The SDK's SQLite database: cached bloom filters, the users' identifiers, and which deal each
 * user matched. Several instances may open it at once (each initialize makes one), so each
 * creates the tables only where they are missing.
 */
class DatabaseManager(context: Context) : SQLiteOpenHelper(context, "selmemex_ats.db", null, 1) {

    /**
     * Changing or inserting columns here shifts the indexes that getAllBloomFilters and
     * getUniqueIdentifiers read.
     */
    override fun onCreate(db: SQLiteDatabase) {
        db.execSQL(
            "CREATE TABLE IF NOT EXISTS bloom_filters (file_name TEXT PRIMARY KEY, deal_id TEXT NOT NULL, file_path TEXT, " +
                "expiration_date TEXT, salt TEXT, size_in_bytes INTEGER, input_size INTEGER, accuracy REAL, creator TEXT)"
        )
        db.execSQL("CREATE TABLE IF NOT EXISTS identifiers (user_id TEXT PRIMARY KEY, md5 TEXT)")
        // The pair is the key, so saving the same user and deal twice keeps one row.
        db.execSQL("CREATE TABLE IF NOT EXISTS identifier_deals (user_id TEXT NOT NULL, deal_id TEXT NOT NULL, PRIMARY KEY (user_id, deal_id))")
    }

    /**
     * Android calls this only when the version given to the constructor rises above the stored
     * one; at version 1 there is nothing to migrate.
     */
    override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) {}

    /** Saves each filter, replacing the one cached under the same file name. */
    fun saveBloomFilter(bloomFilterData: List<BloomFilterData>) {
        // Each filter is its own write, outside any shared transaction.
        bloomFilterData.forEach {
            replace("bloom_filters", ContentValues().apply {
                put("file_name", it.fileName)
                put("deal_id", it.dealId)
                put("file_path", it.filePath)
                put("expiration_date", it.expirationDate)
                put("salt", it.salt)
                put("size_in_bytes", it.sizeInBytes)
                put("input_size", it.inputSize)
                put("accuracy", it.accuracy)
                put("creator", it.creator)
            })
        }
    }

    /**
     * Nullable numbers are tested with isNull first, so an unknown size, input size or accuracy
     * comes back null rather than as a number.
     */
    fun getAllBloomFilters(): List<BloomFilterData> = query("bloom_filters") {
        BloomFilterData(
            dealId = getString(1),
            filePath = getString(2),
            fileName = getString(0),
            expirationDate = getString(3),
            salt = getString(4),
            sizeInBytes = if (isNull(5)) null else getLong(5),
            inputSize = if (isNull(6)) null else getInt(6),
            accuracy = if (isNull(7)) null else getDouble(7),
            creator = getString(8)
        )
    }

    fun saveIdentifier(identifier: Identifier) {
        replace("identifiers", ContentValues().apply {
            put("user_id", identifier.userId)
            put("md5", identifier.md5)
        })
    }

    /** Every saved identifier, once each. */
    fun getUniqueIdentifiers(): List<Identifier> = query("identifiers") { Identifier(getString(0), getString(1)) }

    fun saveIdentifierDeal(identifierDeals: List<IdentifierDeal>) {
        identifierDeals.forEach {
            replace("identifier_deals", ContentValues().apply {
                put("user_id", it.userId)
                put("deal_id", it.dealId)
            })
        }
    }

    /**
     * Only the database rows are removed; the filter files stay on disk.
     */
    fun deleteBloomFilterForDeal(dealID: String) {
        writableDatabase.delete("bloom_filters", "deal_id = ?", arrayOf(dealID))
    }

    fun deleteAllBloomFilters() {
        writableDatabase.delete("bloom_filters", null, null)
    }

    private fun replace(table: String, values: ContentValues) {
        writableDatabase.insertWithOnConflict(table, null, values, SQLiteDatabase.CONFLICT_REPLACE)
    }

    /**
     * toList runs inside use because the sequence is lazy and has to be consumed before the cursor
     * closes. With no ORDER BY, rows come in no set order.
     */
    private fun <T> query(table: String, row: Cursor.() -> T): List<T> =
        readableDatabase.query(table, null, null, null, null, null, null).use { cursor ->
            generateSequence { if (cursor.moveToNext()) cursor.row() else null }.toList()
        }
}
