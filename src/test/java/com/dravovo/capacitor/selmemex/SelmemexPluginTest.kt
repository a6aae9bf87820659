/*
 * Calls SelmemexPlugin with PluginCall objects against a local HTTP server over stubs/data, and
 * points the SDK at that server through the selmemex.baseUrl property. NAME_ASCENDING with the
 * test1_ to test3_ prefixes fixes the run order. Each consent test initialises the demo app and
 * waits for its bloom filters before checking consent.
 */
package com.dravovo.capacitor.selmemex

import android.preference.PreferenceManager
import com.getcapacitor.JSObject
import com.getcapacitor.PluginCall
import com.selmemex.ats.LRAtsInitProvider
import com.selmemex.ats.database.DatabaseManager
import com.selmemex.ats.util.SelmeMexLoggingHandler
import com.sun.net.httpserver.HttpServer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.FixMethodOrder
import org.junit.Test
import org.junit.runner.RunWith
import org.junit.runners.MethodSorters
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import standin.FilterServer
import java.nio.file.Path
import java.security.MessageDigest
import java.util.Base64

/** The plug-in's calls as the host hands them; the first test runs before anything initialises the SDK. */
@RunWith(RobolectricTestRunner::class)
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
class SelmemexPluginTest {
    private lateinit var server: HttpServer
    private val plugin = SelmemexPlugin()

    @Before
    fun setUp() {
        // Port 0 lets the system pick a free port, which is read back for the base URL.
        server = FilterServer.start(Path.of("stubs/data"), 0)
        // Constants reads this property on every access, so each test's port takes effect.
        System.setProperty("selmemex.baseUrl", "http://127.0.0.1:${server.address.port}/")
        // Creating the provider runs its onCreate, which stores the application Context that
        // initialize needs.
        Robolectric.setupContentProvider(LRAtsInitProvider::class.java)
    }

    @After
    fun tearDown() {
        server.stop(0)
    }

    @Test
    fun test1_initializeSetsTheSdkUpForKnownAppsOnly() {
        // Before any initialize, getEnvelope fails at its configuration check.
        assertEquals("LRAtsManager is not initialized", settle(getEnvelope("alice@example.com")).error)
        // The server is expected to answer 404 for this id, which gives ConfigurationProvider's
        // unknown-app error.
        assertEquals("Unknown app id: nope", settle(initialize("nope")).error)
        assertEquals("Unknown app id: nope", settle(call("""{"appId":"nope"}""").also { plugin.initialize(it) }).error)
        initializeDemoApp()
        assertEquals(true, SelmeMexLoggingHandler.isLoggingEnabled)
    }

    @Test
    fun test2_getEnvelopeNeedsTheNoLegislationConsent() {
        initializeDemoApp()
        setNoLegislationConsent(false)
        assertEquals("No consent: the user has not given consent for an envelope", settle(getEnvelope("alice@example.com")).error)
        setNoLegislationConsent(true)
        // Spaces and capitals must not change the hash: the envelope is expected to start with the
        // app id and the MD5 of the normalised address.
        val envelope = settle(getEnvelope(" Alice@Example.com ")).result.getString("envelope")
        assertTrue(String(Base64.getUrlDecoder().decode(envelope)).startsWith("demo-app:${md5("alice@example.com")}:"))
        // The call without the key must succeed, and the next assertion expects consent to be off
        // afterwards.
        assertEquals(null, settle(call("{}").also { plugin.setHasConsentForNoLegislation(it) }).error)
        assertEquals("No consent: the user has not given consent for an envelope", settle(getEnvelope("alice@example.com")).error)
    }

    @Test
    fun test3_iabConsentStringsComeBeforeTheFlag() {
        initializeDemoApp()
        setNoLegislationConsent(true)
        val preferences = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication())
        // Once a CCPA string is stored it decides in place of the flag, which is still true:
        // "1YYN" gives no result, while "1YNN" succeeds.
        preferences.edit().putString("IABUSPrivacy_String", "1YYN").commit()
        assertNull(settle(getEnvelope("bob@example.com")).result)
        preferences.edit().putString("IABUSPrivacy_String", "1YNN").commit()
        assertEquals(null, settle(getEnvelope("bob@example.com")).error)

        // gdprApplies 1 makes the TCF strings decide over the stored CCPA string; only the tenth
        // purpose bit changes between the failing call and the passing one.
        preferences.edit().putInt("IABTCF_gdprApplies", 1)
            .putString("IABTCF_VendorConsents", "0".repeat(96) + "1")
            .putString("IABTCF_PurposeConsents", "1111111110").commit()
        assertNull(settle(getEnvelope("bob@example.com")).result)
        preferences.edit().putString("IABTCF_PurposeConsents", "1111111111").commit()
        assertEquals(null, settle(getEnvelope("bob@example.com")).error)
    }

    private fun initializeDemoApp() {
        assertEquals(null, settle(initialize("demo-app")).error)
        // The bloom filters sync in the background: all three of the app's configuration arrive.
        DatabaseManager(RuntimeEnvironment.getApplication()).use { database ->
            val deadline = System.currentTimeMillis() + 30_000
            // initialize reports success before the filters download, so the test polls every 100
            // ms for up to 30 s.
            while (database.getAllBloomFilters().size < 3 && System.currentTimeMillis() < deadline) Thread.sleep(100)
            assertEquals(3, database.getAllBloomFilters().size)
        }
    }

    private fun initialize(appId: String) =
        call("""{"appId":"$appId","isTestMode":true}""").also { plugin.initialize(it) }

    private fun getEnvelope(email: String) =
        call("""{"type":"email","identifier":"$email"}""").also { plugin.getEnvelope(it) }

    private fun setNoLegislationConsent(flag: Boolean) =
        assertEquals(null, settle(call("""{"hasConsentForNoLegislation":$flag}""").also { plugin.setHasConsentForNoLegislation(it) }).error)

    private fun call(options: String) = PluginCall(JSObject(options))

    /**
     * Returns the call once it settles, so its result or error can be read.
     */
    private fun settle(call: PluginCall) = call.also { assertTrue("the call settles", it.await(30)) }

    /**
     * This is the same lowercase hex MD5 as the SDK's own hash.
     */
    private fun md5(value: String) =
        MessageDigest.getInstance("MD5").digest(value.toByteArray()).joinToString("") { "%02x".format(it) }
}
