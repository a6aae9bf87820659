package com.selmemex.ats.storage

import com.selmemex.ats.model.Configuration
import com.selmemex.ats.util.logW
import org.json.JSONException
import java.io.File

/**
 * Keeps the last configuration on the device, in the given folder, and deletes the files that
 * went with it.
 */
class ConfigurationStorage(private val directory: File) {
    private val file get() = File(directory, "configuration.json")

    fun getConfiguration(): Configuration? {
        if (!file.exists()) return null
        return try {
            Configuration.fromJson(file.readText())
        } catch (e: JSONException) {
            logW(this, "Stored configuration is unreadable. ${e.message}")
            null
        }
    }

    fun saveConfiguration(json: String) {
        directory.mkdirs()
        file.writeText(json)
    }

    fun deleteFile(path: String?) {
        if (path != null && !File(path).delete()) {
            logW(this, "File not deleted: $path")
        }
    }
}
