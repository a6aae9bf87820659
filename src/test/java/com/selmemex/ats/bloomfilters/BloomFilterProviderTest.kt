/*
 * Exercises the bloom filter provider end to end against a local HTTP server that each test starts
 * on a free port; the SDK learns the server's address through the selmemex.baseUrl system
 * property. setUp builds the storage, network check and configuration provider by hand. It passes
 * them, with the database, to LRAtsManager.bloomFilterProvider, so the tests can inspect the same
 * storage and database the provider writes to. The first test walks one cache through download,
 * metadata checks, matching by md5, expiry, pruning against the stored configuration and full
 * deletion, in that order, and each step builds on the state the previous step left. The second
 * test covers a filter whose download fails and a provider built without a download manager.
 */
package com.selmemex.ats.bloomfilters

import android.net.ConnectivityManager
import com.selmemex.ats.ConfigurationProvider
import com.selmemex.ats.LRAtsManager
import com.selmemex.ats.database.DatabaseManager
import com.selmemex.ats.model.Identifier
import com.selmemex.ats.storage.ConfigurationStorage
import com.selmemex.ats.util.NetworkHandler
import com.sun.net.httpserver.HttpServer
import kotlinx.coroutines.runBlocking
import okhttp3.OkHttpClient
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import standin.FilterServer
import java.io.File
import java.nio.file.Path
import java.security.MessageDigest
import java.util.concurrent.CompletableFuture
import java.util.concurrent.TimeUnit

@RunWith(RobolectricTestRunner::class)
class BloomFilterProviderTest {
    private lateinit var server: HttpServer
    private lateinit var storage: ConfigurationStorage
    private lateinit var database: DatabaseManager
    private lateinit var provider: BloomFilterProvider

    @Before
    fun setUp() {
        // Port 0 asks the OS for any free port, so the base URL on the next line has to be built
        // from server.address rather than from a fixed number.
        server = FilterServer.start(Path.of("stubs/data"), 0)
        System.setProperty("selmemex.baseUrl", "http://127.0.0.1:${server.address.port}/")
        val context = RuntimeEnvironment.getApplication()
        storage = ConfigurationStorage(context.filesDir)
        val networkHandler = NetworkHandler(context.getSystemService(ConnectivityManager::class.java))
        val configurationProvider = ConfigurationProvider(storage, OkHttpClient(), networkHandler)
        // With nothing stored yet, this first load is asserted to return null, so a change that
        // makes it return a configuration fails setUp for every test.
        assertEquals(null, configurationProvider.loadConfiguration("demo-app"))
        database = DatabaseManager(context)
        provider = LRAtsManager.bloomFilterProvider(context, configurationProvider, database, storage)
    }

    @After
    fun tearDown() {
        // Closing the database and stopping the server with no delay releases both before the next
        // test's setUp opens new ones.
        database.close()
        server.stop(0)
    }

    @Test
    fun downloadsCachesMatchesAndRemovesFilters() = runBlocking {
        // The identifier holds the lower-case md5 hex of the address, the same form the server
        // hashes into its filters, so alice is looked up by that digest.
        database.saveIdentifier(Identifier("alice", md5("alice@example.com")))
        provider.downloadBloomFilters()

        val cached = provider.getAllBloomFilters()!!.associateBy { it.fileName }
        // The keys are compared as a set, so the order in which filters are cached does not
        // matter.
        assertEquals(setOf("sports", "travel", "winter-sale"), cached.keys)
        val sports = cached.getValue("sports")
        assertEquals("deal-sports-101", sports.dealId)
        assertEquals("Fri, 31 Dec 2099 23:59:59 GMT", sports.expirationDate)
        assertEquals("k3e9", sports.salt)
        assertEquals(3, sports.inputSize)
        // A delta of 0.0 requires the accuracy to come back exactly as 0.99.
        assertEquals(0.99, sports.accuracy!!, 0.0)
        assertEquals("stand-in", sports.creator)
        // sizeInBytes must equal the length of the file written to disk.
        assertEquals(File(sports.filePath!!).length(), sports.sizeInBytes)

        // Downloading also records in identifier_deals the deal of each filter that holds alice,
        // read back sorted by dealsOf.
        assertEquals(listOf("deal-sports-101", "deal-winter-303"), dealsOf("alice"))
        assertEquals(listOf("sports", "winter-sale"), filtersHolding("alice@example.com"))
        assertEquals(listOf("travel", "winter-sale"), filtersHolding("bob@example.com"))
        // An md5 set in no filter gives an empty list, not null.
        assertEquals(emptyList<String>(), filtersHolding("nobody@example.com"))

        provider.removeExpiredBloomFilters()
        assertEquals(listOf("sports", "travel"), cachedNames())
        // The path is taken from the map captured before removal, because the expired filter's row
        // is gone by now.
        assertFalse(File(cached.getValue("winter-sale").filePath!!).exists())

        // Overwriting the stored configuration with only the sports id makes travel a filter that
        // no longer exists, so its row and file go while the sports file stays.
        storage.saveConfiguration("""{"bloomFilters":[{"id":"sports"}]}""")
        provider.removeNonExistingBloomFilters()
        assertEquals(listOf("sports"), cachedNames())
        assertFalse(File(cached.getValue("travel").filePath!!).exists())
        assertTrue(File(sports.filePath!!).exists())

        provider.deleteAllBloomFilters()
        assertEquals(0, provider.getAllBloomFilters()!!.size)
    }

    @Test
    fun aFilterThatFailsToDownloadIsNotCached() = runBlocking {
        storage.saveConfiguration("""{"bloomFilters":[{"id":"missing"},{"id":"travel"}]}""")
        val configurationProvider = provider.bloomFilterNetworkProvider!!.configurationProvider!!
        // Clearing the active network makes NetworkHandler report no internet (see UtilTest).
        shadowOf(RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager::class.java)).setActiveNetworkInfo(null)
        assertEquals(null, configurationProvider.loadConfiguration("demo-app")) // offline: the stored one
        provider.downloadBloomFilters()
        // The failed id does not stop the other: travel is still cached.
        assertEquals(listOf("travel"), cachedNames())
        // With a null download manager, this provider's result maps each configured id to null
        // instead of to a download.
        val withoutDownloadManager = BloomFilterNetworkProvider(configurationProvider, null, OkHttpClient(), null, File("target/none"))
        // The call runs on another thread and is bounded by 30 seconds, so a download that never
        // completes fails the test with a timeout instead of hanging it.
        val downloads = CompletableFuture.supplyAsync { runBlocking { withoutDownloadManager.downloadBloomFilters() } }
        assertEquals(mapOf("missing" to null, "travel" to null), downloads.get(30, TimeUnit.SECONDS))
    }

    private suspend fun cachedNames() = provider.getAllBloomFilters()!!.mapNotNull { it.fileName }.sorted()

    private suspend fun filtersHolding(email: String) =
        provider.getBloomFilterDataForUser(md5(email)).mapNotNull { it.fileName }.sorted()

    /**
     * generateSequence stops at the first null, which moveToNext gives once the rows run out, and
     * use closes the cursor afterwards.
     */
    private fun dealsOf(userId: String) =
        database.readableDatabase.rawQuery("SELECT deal_id FROM identifier_deals WHERE user_id = ? ORDER BY deal_id", arrayOf(userId))
            .use { generateSequence { if (it.moveToNext()) it.getString(0) else null }.toList() }

    /**
     * The %02x format keeps leading zeros and treats bytes as unsigned: 0x0a gives 0a and the byte
     * -1 gives ff.
     */
    private fun md5(value: String) =
        MessageDigest.getInstance("MD5").digest(value.toByteArray()).joinToString("") { "%02x".format(it) }
}
