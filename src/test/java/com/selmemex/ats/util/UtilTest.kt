/*
 * Checks ConsentHandler's GDPR and CCPA rules and its change detection, NetworkHandler's internet
 * check against a shadowed ConnectivityManager, and the logging handler's output to logcat and to
 * daily files. The logging test changes static state on SelmeMexLoggingHandler. The finally blocks
 * turn file logging back off even when a log call throws, and the log folder comes from a
 * TemporaryFolder rule that JUnit deletes after the test.
 */
package com.selmemex.ats.util

import android.net.ConnectivityManager
import android.net.NetworkInfo
import android.util.Log
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog
import org.robolectric.shadows.ShadowNetworkInfo
import java.io.File
import java.util.Calendar
import java.util.zip.ZipFile

@RunWith(RobolectricTestRunner::class)
class UtilTest {
    @get:Rule
    val folder = TemporaryFolder()

    @Test
    fun gdprConsentNeedsVendorBit97AndTheFirstTenPurposes() {
        val handler = ConsentHandler(null, null, null)
        // There are 96 zeros and then a 1, so the 97th character is the vendor bit; a string of
        // only 96 characters lacks it and is refused.
        val vendor = "0".repeat(96) + "1"
        assertTrue(handler.hasConsent(vendor, "1111111111"))
        assertFalse(handler.hasConsent("0".repeat(96), "1111111111"))
        // Nine purpose characters are too few, and a 0 in the fifth place fails too: each of the
        // first ten must be 1.
        assertFalse(handler.hasConsent(vendor, "111111111"))
        assertFalse(handler.hasConsent(vendor, "1111011111"))
        // A null vendor string gives false rather than throwing.
        assertFalse(handler.hasConsent(null, "1111111111"))
    }

    @Test
    fun ccpaConsentNeedsFourValidCharactersAndNoOptOut() {
        val handler = ConsentHandler(null, null, null)
        assertTrue(handler.hasConsent("1YNN"))
        // Dashes count as valid characters here. 1YYN differs from 1YNN only in its third
        // character and is refused; 1YNX fails on the invalid X, and 1YN fails on its length.
        assertTrue(handler.hasConsent("1-N-"))
        assertFalse(handler.hasConsent("1YYN"))
        assertFalse(handler.hasConsent("1YNX"))
        assertFalse(handler.hasConsent("YYNN"))
        assertFalse(handler.hasConsent("1YN"))
    }

    @Test
    fun aConsentChangeIsAFlipOfTheResult() {
        // The handler starts with consent granted on both fronts, so a change is reported only
        // when the new strings give a refusal.
        val handler = ConsentHandler("1YNN", "1111111111", "0".repeat(96) + "1")
        assertFalse(handler.didCCPAConsentChange("1NNN"))
        assertTrue(handler.didCCPAConsentChange("1YYN"))
        // 1NYY is expected to give the same result as the stored 1YNN, so a Y in the third place
        // does not refuse consent on its own.
        assertFalse(handler.didCCPAConsentChange("1NYY"))
        assertFalse(handler.didGDPRConsentChange("0".repeat(96) + "1", "1111111111"))
        // The 97 zeros clear the vendor bit, so GDPR consent flips from granted to refused.
        assertTrue(handler.didGDPRConsentChange("0".repeat(97), "1111111111"))
    }

    @Test
    fun internetIsAConnectedOrConnectingActiveNetwork() {
        val manager = RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager::class.java)
        // An active network that is still connecting already counts as internet.
        shadowOf(manager).setActiveNetworkInfo(
            ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTING, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTING)
        )
        assertTrue(NetworkHandler(manager).hasInternet())
        shadowOf(manager).setActiveNetworkInfo(null)
        assertFalse(NetworkHandler(manager).hasInternet())
        // No active network, or no ConnectivityManager at all, gives false rather than an
        // exception.
        assertFalse(NetworkHandler(null).hasInternet())
    }

    @Test
    fun recordsGoToLogcatByLevelAndToTodaysFile() {
        SelmeMexLoggingHandler.setup()
        // A .log file named for an earlier day is expected to be zipped under the same base name
        // and deleted once logging to file starts.
        val oldLog = folder.newFile("2020-01-01.log").apply { writeText("old day") }
        SelmeMexLoggingHandler.logFilePath = folder.root
        SelmeMexLoggingHandler.isLoggingToFileEnabled = true
        try {
            // With logging disabled, the debug record is dropped while the warning still goes out.
            SelmeMexLoggingHandler.isLoggingEnabled = false
            logD(this, "hidden debug")
            logW(this, "shown warning")
            SelmeMexLoggingHandler.isLoggingEnabled = true
            logD(this, "shown debug")
        } finally {
            SelmeMexLoggingHandler.isLoggingToFileEnabled = false
        }
        // substringAfter strips everything up to the caller's file name, leaving the line number,
        // the method name and the message to match on.
        val logcat = ShadowLog.getLogsForTag("SelmeMexLogger").map { it.type to it.msg.substringAfter("(UtilTest.kt:") }
        assertTrue(logcat.any { it.first == Log.WARN && it.second.contains("recordsGoToLogcatByLevelAndToTodaysFile() shown warning") })
        assertTrue(logcat.any { it.first == Log.DEBUG && it.second.contains("shown debug") })
        assertFalse(logcat.any { it.second.contains("hidden debug") })

        val today = DateTimeHandler.calendarToDate(Calendar.getInstance(), "yyyy-MM-dd")
        val lines = File(folder.root, "$today.log").readLines()
        // Exactly three lines are expected, with the warning second; a record's line carries the
        // level name, a version and the caller's file.
        assertEquals(3, lines.size)
        assertTrue(lines[1].contains("WARNING 1.3.0 (UtilTest.kt:"))
        assertFalse(oldLog.exists())
        ZipFile(File(folder.root, "2020-01-01.zip")).use { zip ->
            assertEquals("old day", zip.getInputStream(zip.entries().nextElement()).reader().readText())
        }

        // The folder does not exist, so the write to file has to fail quietly while the record
        // still reaches logcat.
        SelmeMexLoggingHandler.logFilePath = File(folder.root, "missing/logs")
        SelmeMexLoggingHandler.isLoggingToFileEnabled = true
        try {
            logW(this, "no log folder")
        } finally {
            SelmeMexLoggingHandler.isLoggingToFileEnabled = false
        }
        assertTrue(ShadowLog.getLogsForTag("SelmeMexLogger").any { it.msg.endsWith("no log folder") })
    }
}
