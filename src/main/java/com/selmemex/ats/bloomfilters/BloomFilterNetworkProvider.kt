/*
 * Downloads the bloom filter files named in the current configuration and gathers their metadata.
 * downloadBloomFilters walks the configured filter ids and, for each one missing from fileDir,
 * hands a URL to downloadFile. downloadFile enqueues the URL with the system DownloadManager and
 * polls its status. On success the file is copied into fileDir, the download manager's copy is
 * deleted, and a HEAD request to the same URL supplies the fields stored as BloomFilterData.
 * Results build up in downloadedFilters, which lives as long as the instance.
 */
package com.selmemex.ats.bloomfilters

import android.app.DownloadManager
import android.content.ContentResolver
import android.database.Cursor
import android.net.Uri
import android.os.Build
import com.selmemex.ats.ConfigurationProvider
import com.selmemex.ats.LRAtsManagerHelper
import com.selmemex.ats.model.BloomFilterData
import com.selmemex.ats.util.Constants
import com.selmemex.ats.util.copyTo
import com.selmemex.ats.util.logD
import com.selmemex.ats.util.logW
import kotlinx.coroutines.delay
import okhttp3.Headers
import okhttp3.OkHttpClient
import okhttp3.Request
import java.io.File

class BloomFilterNetworkProvider(
    val configurationProvider: ConfigurationProvider?,
    val downloadManager: DownloadManager?,
    private val client: OkHttpClient?,
    private val lrContentResolver: ContentResolver?,
    val fileDir: File?
) {

    /**
     * Entries are added under the filter id when registered and under the URL's last path segment
     * once a download succeeds; null means no metadata was gathered.
     */
    private val downloadedFilters: MutableMap<String, BloomFilterData?> = mutableMapOf()

    /**
     * Downloads run one after another, each suspending until its polling loop ends. If the
     * provider, configuration or list is missing, the map is returned as it stands, entries from
     * earlier calls included.
     */
    suspend fun downloadBloomFilters(): Map<String, BloomFilterData?> {
        val cfgProvider = configurationProvider ?: return downloadedFilters
        val cfg = cfgProvider.configuration ?: return downloadedFilters
        val filters = cfg.bloomFilters ?: return downloadedFilters
        for (filter in filters) {
            val filterId: String = filter.id ?: continue
            if (filterId.isBlank()) {
                continue
            }
            // Resetting to null means a filter already on disk is reported as null, even if an
            // earlier call filled in its data.
            downloadedFilters[filterId] = null // register filter to download
            // Presence is judged only by a file named after the filter id existing in fileDir.
            if (!isBloomFilterStored(filterId)) {
                val bloomUrl = Constants.filtersUrl + filterId
                downloadFile(bloomUrl)
            }
        }
        return downloadedFilters
    }

    private suspend fun downloadFile(url: String) {
        logD(this, "Download started for: $url")
        val syncConfig = configurationProvider?.configuration?.syncConfiguration
        // Everything after the last slash: a URL ending in /abc123 gives abc123.
        val fileName = url.substring(url.lastIndexOf('/') + 1)
        logD(this, "App in foreground: ${LRAtsManagerHelper.appInForeground}")
        // Create request for android download manager
        val request = DownloadManager.Request(Uri.parse(url))
            .setNotificationVisibility(DownloadManager.Request.VISIBILITY_HIDDEN)
            .setTitle(fileName)
            .setDescription("Downloading")
            .setAllowedOverMetered(syncConfig?.useMobileNetwork ?: false)
            .setAllowedOverRoaming(true)
            .addRequestHeader("Authorization", "<SDK_FILTERS_AUTH>")
        // Idle and charging requirements exist only from API 24, so older devices get the request
        // without them.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            request
                .setRequiresDeviceIdle(syncConfig?.isBackgroundSyncEnabled ?: false)
                .setRequiresCharging(false)
        }
        // With no download manager the id is -1, the query yields no cursor and the loop ends on
        // its first pass.
        val downloadId = downloadManager?.enqueue(request) ?: -1L
        var finished = false
        // Get progress
        var progress = 0
        // Set by the first paused or pending poll and never cleared, so the second such poll ends
        // the loop, about one second after the first.
        var paused = false
        // Poll the download manager until the download ends, fails, is not found or stays
        // paused/pending twice
        while (!finished) {
            val cursor = downloadManager?.query(DownloadManager.Query().setFilterById(downloadId))
            try {
                if (cursor?.moveToFirst() == true) {
                    val status = cursor.getInt(cursor.getColumnIndex(DownloadManager.COLUMN_STATUS))
                    when (status) {
                        DownloadManager.STATUS_FAILED -> {
                            finished = true
                            logD(this, "Download failed.")
                        }
                        DownloadManager.STATUS_PAUSED -> {
                            logD(this, "Download paused")
                            delay(500)
                            if (paused) {
                                finished = true
                            }
                            paused = true
                        }
                        DownloadManager.STATUS_PENDING -> {
                            logD(this, "Download pending")
                            delay(500)
                            if (paused) {
                                finished = true
                            }
                            paused = true
                        }
                        DownloadManager.STATUS_RUNNING -> {
                            val totalBytes = cursor.getLong(cursor.getColumnIndex(DownloadManager.COLUMN_TOTAL_SIZE_BYTES))
                            // The total size is -1 while unknown, so progress is computed only
                            // once it is positive.
                            if (totalBytes > 0) {
                                val downloadedBytes = cursor.getLong(cursor.getColumnIndex(DownloadManager.COLUMN_BYTES_DOWNLOADED_SO_FAR))
                                // For example, 512 of 2048 bytes gives 51200 / 2048 = 25;
                                // multiplying first keeps integer division from truncating to 0.
                                val p = ((downloadedBytes * 100) / totalBytes).toInt()
                                if (progress < p) {
                                    logD(this, "Downloaded: $p%")
                                    logD(this, "File size: $totalBytes B")
                                }
                                progress = p
                            }
                        }
                        DownloadManager.STATUS_SUCCESSFUL -> {
                            logD(this, "Download finished for: $url")
                            // The file is copied before the HEAD request, so if that request
                            // throws, the file stays in fileDir while the map entry stays null.
                            copyFile(cursor, fileName)

                            val headers = getHeaders(url)
                            // Missing headers give an empty deal id and nulls elsewhere; a numeric
                            // header that does not parse throws into the catch below.
                            val csId = headers?.get("x-amz-meta-cs_id") ?: ""
                            val expires = headers?.get("Expires")
                            val salt = headers?.get("x-amz-meta-salt")
                            val sizeBytes = headers?.get("x-amz-meta-size-in-bytes")?.toLong()
                            val recordCount = headers?.get("x-amz-meta-record-count")?.toInt()
                            val accuracy = headers?.get("x-amz-meta-accuracy")?.toDouble()
                            val creator = headers?.get("x-amz-meta-creator")
                            downloadedFilters[fileName] = BloomFilterData(
                                dealId = csId,
                                filePath = "$fileDir${File.separator}$fileName",
                                fileName = fileName,
                                expirationDate = expires,
                                salt = salt,
                                sizeInBytes = sizeBytes,
                                inputSize = recordCount,
                                accuracy = accuracy,
                                creator = creator
                            )

                            finished = true
                        }
                    }
                } else {
                    // No row for the id means the download was removed or never enqueued, so
                    // polling stops.
                    finished = true
                }
            } catch (exception: Exception) {
                logW(this, "Bloom filter download failed. ${exception.message}")
                // The finally block still closes the cursor; downloadBloomFilters then moves on to
                // the next filter.
                return
            } finally {
                cursor?.close()
            }
        }
    }

    /**
     * Re-checks the status on the same cursor; the local URI points at the download manager's
     * storage and is read through the content resolver.
     */
    private fun copyFile(c: Cursor, fileName: String) {
        if (c.moveToFirst()) {
            val status = c.getInt(c.getColumnIndex(DownloadManager.COLUMN_STATUS))
            if (DownloadManager.STATUS_SUCCESSFUL == status) {
                val fileUri = Uri.parse(c.getString(c.getColumnIndex(DownloadManager.COLUMN_LOCAL_URI)))
                // mkdir creates only the last level, so fileDir's parent must already exist.
                if (fileDir?.exists() == false) {
                    fileDir.mkdir()
                }
                val file = File(fileDir, fileName)
                file.copyTo(lrContentResolver?.openInputStream(fileUri))
                deleteFile(fileUri)
            }
        }
    }

    private fun deleteFile(file: Uri) {
        try {
            // Failures are only logged, since the file is already in fileDir.
            val result = lrContentResolver?.delete(file, null, null)
            logD(this, "Rows deleted: $result, $file")
        } catch (e: Exception) {
            logW(this, "BF file delete failed. ${e.message}")
        }
    }

    private fun isBloomFilterStored(fileName: String): Boolean {
        val file = File(fileDir, fileName)
        return file.exists()
    }

    private fun getHeaders(url: String): Headers? {
        val request = Request.Builder()
            .head()
            .header("Authorization", "<SDK_FILTERS_AUTH>")
            .url(url)
            .build()
        // execute() is a blocking call that runs on the caller's thread.
        // A HEAD response has no body to read; closing it frees the connection, and its code and
        // headers stay readable.
        val response = client?.newCall(request)?.execute()
        response?.close()
        // A null client or a non-2xx status yields null, leaving the metadata fields empty or
        // null.
        if (response?.isSuccessful == true) {
            logD(this, "Head request success for: $url")
            return response.headers
        }
        return null
    }
}
