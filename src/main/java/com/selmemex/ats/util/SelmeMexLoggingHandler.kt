/*
 * Routes java.util.logging records to Android logcat and, optionally, to a daily log file. setup
 * replaces every root handler with this one. Each publish then finds the calling stack frame,
 * builds a logcat line and a file line, and writes them according to the companion flags. File
 * writes go through generateTodayDebugLog, which points logFile at the current day's file and,
 * when that file is missing, first zips and deletes the older .log files in the folder. The flags
 * and paths live in the companion, so all instances share them.
 */
package com.selmemex.ats.util

import android.util.Log
import java.io.File
import java.io.FileOutputStream
import java.util.Calendar
import java.util.logging.Handler
import java.util.logging.Level
import java.util.logging.LogManager
import java.util.logging.LogRecord
import java.util.zip.ZipEntry
import java.util.zip.ZipException
import java.util.zip.ZipOutputStream

/**
 *
 * Customized logging handler to write into file
 */
class SelmeMexLoggingHandler : Handler() {
    companion object {
        /**
         * The existing root handlers are removed before this one is added, so records are not
         * printed a second time by them. The FINE root level lets FINE records reach publish,
         * while FINER and FINEST are dropped by the logger.
         */
        fun setup() {
            val handlers = LogManager.getLogManager().getLogger("").handlers
            val rootLogger = LogManager.getLogManager().getLogger("")
            for (handler in handlers) {
                rootLogger.removeHandler(handler)
            }
            rootLogger.addHandler(SelmeMexLoggingHandler())
            rootLogger.level = Level.FINE
        }

        /**
         * Reassigned by generateTodayDebugLog before each file write to <folder>/<yyyy-MM-dd>.log.
         */
        var logFile: File? = null
        /**
         * Folder for the daily files; while it is null, nothing is written to file even if file
         * logging is on.
         */
        var logFilePath: File? = null
        /**
         * Only false limits logcat to warnings and errors; true and null both print every level.
         */
        var isLoggingEnabled: Boolean? = false
        /**
         * Only true enables file writes; null behaves like false.
         */
        var isLoggingToFileEnabled: Boolean? = false

        /**
         * Runs before every file write, so a write after midnight goes to a new file for the new
         * day.
         */
        fun generateTodayDebugLog(file: File) {
            val logFileName = file.absoluteFile.toString() + "/" + DateTimeHandler.calendarToDate(
                Calendar.getInstance(),
                "yyyy-MM-dd"
            ) + ".log"
            logFile = File(logFileName)
            // mkdir creates only the last folder level, so the parent folders must already exist.
            if (!file.exists()) {
                file.mkdir()
            }
            if (logFile != null) {
                // Zipping happens only when today's file does not exist yet, so every .log it
                // finds is from an earlier day, and today's file is created after them.
                if (!logFile!!.exists()) {
                    zipOldFiles(file)
                    logFile!!.createNewFile()
                }
            }
        }

        private fun zipOldFiles(fileFolder: File?) {
            fileFolder?.listFiles()?.toMutableList()?.apply {
                this.filter {
                    println(it.extension.lowercase())
                    it.extension.lowercase() == "log"
                }
                    .forEach {
                        // A file is deleted only after its archive was written, so a failed zip
                        // leaves the .log in place.
                        if (packToZip(it)) {
                            it.delete()
                        }
                    }
            }
        }

        private fun packToZip(path: File): Boolean {
            // For example, x/<day>.log becomes x/<day>.zip in the same folder, and an existing zip
            // with that name is overwritten.
            val zipPath: String = path.absolutePath.replace(".log", ".zip")
            val zip = File(zipPath)
            try {
                ZipOutputStream(FileOutputStream(zip)).use { zos ->
                    zos.putNextEntry(ZipEntry(path.name))
                    zos.write(path.readBytes())
                    zos.closeEntry()
                    // Returning inside use still closes the stream before the value is returned.
                    return true
                }
            } catch (e: ZipException) {
                logW("Log file exception: ${e.message}")
                return false
            } catch (e: Exception) {
                logW("Log file exception: ${e.message}")
                return false
            }
        }
    }

    override fun isLoggable(record: LogRecord?): Boolean {
        // Records from okhttp3 loggers are dropped. Records with no logger name are dropped too,
        // because null is not equal to false.
        return (super.isLoggable(record) && record?.loggerName?.contains("okhttp3") == false)
    }

    override fun publish(record: LogRecord?) {
        if (!isLoggable(record))
            return

        val sTrace = Thread.currentThread().stackTrace
        val index = getElementIndex(sTrace)
        // An index of 0 means no caller frame was found, and the record is discarded without any
        // output.
        if (index == 0) {
            return
        }
        val element = sTrace[index]
        // A null record is treated as FINE, which is logcat DEBUG.
        val recordLevel = record?.level ?: Level.FINE
        val level = getAndroidLevel(recordLevel)
        val time = getTime()
        var message: String = formatMessage(record, element, time)
        var logMessage = formatLogFileEntry(record, element, time)

        val thrown = record?.thrown
        if (thrown != null) {
            val stackTrace = Log.getStackTraceString(thrown)
            message += (": $stackTrace")
            logMessage += (": $stackTrace")
        }

        try {
            if (isLoggingEnabled == false) {
                if (level == Log.WARN || level == Log.ERROR) {
                    Log.println(level, "SelmeMexLogger", message)
                }
            } else {
                Log.println(level, "SelmeMexLogger", message)
            }
            if (isLoggingToFileEnabled == true) {
                // If logFilePath is null, logFile keeps whatever value it last had.
                logFilePath?.let { generateTodayDebugLog(it) }
                logFile?.appendText(logMessage)
            }

        } catch (e: Exception) {
            // Failures while writing, such as a file that cannot be written, go to logcat instead
            // of reaching the caller.
            Log.e("SelmeMexLoggingHandler", "Error logging message", e)
        }
    }

    override fun close() {}

    override fun flush() {}

    private fun getElementIndex(sTrace: Array<StackTraceElement>?): Int {
        if (sTrace == null) return 0
        val size = sTrace.size
        // Frames below index 7 are skipped. The first later frame whose class name does not
        // contain this handler's name is taken as the place where the log call was made.
        for (i in 7..size) {
            val className = sTrace[i].className ?: ""
            if (!className.contains("SelmeMexLoggingHandler")) {
                return i
            }
            if (i == size) {
                return 0
            }
        }
        return 0
    }

    private fun getAndroidLevel(level: Level): Int {
        return when {
            // Levels are matched exactly by intValue, so CONFIG (700), FINER and FINEST all map to
            // DEBUG.
            level.intValue() == Level.SEVERE.intValue() -> {
                Log.ERROR
            }
            level.intValue() == Level.WARNING.intValue() -> {
                Log.WARN
            }
            level.intValue() == Level.INFO.intValue() -> {
                Log.INFO
            }
            else -> {
                Log.DEBUG
            }
        }
    }

    /**
     * For example "<time> WARNING com.selmemex.ats 1.3.0 (File.kt:12) run() text". Levels other
     * than the four below get the bare message, and null becomes "".
     */
    private fun formatMessage(
        record: LogRecord?,
        element: StackTraceElement,
        time: String
    ): String {
        return when {
            record?.level?.intValue() == Level.SEVERE.intValue() -> {
                "${time}ERROR com.selmemex.ats 1.3.0 ${
                    getClassName(
                        element
                    )
                }${getMethodName(element)}${record.message}"
            }
            record?.level?.intValue() == Level.WARNING.intValue() -> {
                "${time}WARNING com.selmemex.ats 1.3.0 ${
                    getClassName(
                        element
                    )
                }${getMethodName(element)}${record.message}"
            }
            record?.level?.intValue() == Level.INFO.intValue() -> {
                "${time}INFO com.selmemex.ats 1.3.0 ${
                    getClassName(
                        element
                    )
                }${getMethodName(element)}${record.message}"
            }
            record?.level?.intValue() == Level.FINE.intValue() -> {
                "${time}DEBUG com.selmemex.ats 1.3.0 ${
                    getClassName(
                        element
                    )
                }${getMethodName(element)}${record.message}"
            }
            else -> {
                record?.message
            }
        } ?: ""
    }

    /**
     * Uses the same layout as formatMessage, but without the package name and with the thread name
     * and a trailing newline. The bare-message fallback for other levels gets no newline.
     */
    private fun formatLogFileEntry(
        record: LogRecord?,
        element: StackTraceElement,
        time: String
    ): String {
        return when {
            record?.level?.intValue() == Level.SEVERE.intValue() -> {
                "${time}ERROR 1.3.0 ${
                    getClassName(
                        element
                    )
                }${getMethodName(element)}${getThreadName()}${record.message}\n"
            }
            record?.level?.intValue() == Level.WARNING.intValue() -> {
                "${time}WARNING 1.3.0 ${
                    getClassName(
                        element
                    )
                }${getMethodName(element)}${getThreadName()}${record.message}\n"
            }
            record?.level?.intValue() == Level.INFO.intValue() -> {
                "${time}INFO 1.3.0 ${
                    getClassName(
                        element
                    )
                }${getMethodName(element)}${getThreadName()}${record.message}\n"
            }
            record?.level?.intValue() == Level.FINE.intValue() -> {
                "${time}DEBUG 1.3.0 ${
                    getClassName(
                        element
                    )
                }${getMethodName(element)}${getThreadName()}${record.message}\n"
            }
            else -> {
                record?.message
            }
        } ?: ""
    }

    private fun getClassName(element: StackTraceElement): String {
        val fileName = element.fileName
        val lineNumber = element.lineNumber
        return "($fileName:$lineNumber) "
    }

    private fun getMethodName(element: StackTraceElement): String {
        val methodName = element.methodName
        // For a lambda frame named invoke, the name between the first two '$' of the class name is
        // used, so class Foo$bar$1 gives "bar() ". A synthetic name such as load$default gives
        // "load() ".
        return if (methodName.startsWith("invoke")) {
            "${element.className.substringAfter("$").substringBefore("$")}() "
        } else {
            if (methodName.contains("$")) {
                "${methodName.substringBefore("$")}() "
            } else {
                "${methodName}() "
            }
        }
    }

    private fun getTime(): String {
        // The trailing space separates the timestamp from the level label in both line formats.
        return "${DateTimeHandler.calendarToDate(Calendar.getInstance(), "yyyy-MM-dd'T'HH:mm:ss.SSSZ")} "
    }

    private fun getThreadName(): String {
        // For example, on the main thread this gives "main: ", which is placed before the message
        // in file entries only.
        return "${Thread.currentThread().name}: "
    }
}
