/*
 * Robolectric tests of Remote.fetch and the Http helpers against local servers. A good config is
 * cached and its logo downloaded once. A failing or non-JSON answer keeps the older cache. Http
 * reports error codes and writes downloads whole. Each test points Remote.api at its own server.
 */
package app.elrivia

import java.io.File
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class RemoteTest {
    private val app = RuntimeEnvironment.getApplication()

    /**
     * fetch calls back on another thread. The latch blocks the test until the callback runs, and
     * its countDown and await also make result visible here. Waiting longer than ten seconds fails
     * the test instead of hanging it.
     */
    private fun fetch(): JSONObject? {
        val done = CountDownLatch(1)
        var result: JSONObject? = null
        Remote.fetch(app) { result = it; done.countDown() }
        assertTrue(done.await(10, TimeUnit.SECONDS))
        return result
    }

    @Test
    fun fetchCachesTheConfigAndDownloadsTheLogo() {
        var logoRequests = 0
        val server = localServer { ex ->
            when (ex.requestURI.path) {
                "/api/config" -> 200 to """{"splash":{"text":"hi","logo":"http://127.0.0.1:${ex.localAddress.port}/logo.png"}}"""
                "/logo.png" -> { logoRequests++; 200 to "LOGO" }
                else -> 404 to ""
            }
        }
        try {
            // load requests api plus "/config", so the "/api" suffix matches the path the server
            // answers.
            Remote.api = server.base + "/api"
            assertEquals("hi", fetch()!!.getJSONObject("splash").getString("text"))
            assertEquals("hi", Remote.cached(app)!!.getJSONObject("splash").getString("text"))
            assertEquals("LOGO", Remote.splashLogo(app).readText())
            // The config names the same logo and the file exists, so load skips the download and
            // logoRequests stays 1.
            fetch()
            assertEquals(1, logoRequests)
        } finally { server.stop(0) }
    }

    @Test
    fun failedOrNonJsonAnswerKeepsTheCache() {
        Remote.prefs(app).edit().putString("config", """{"v":1}""").apply()
        var answer = 500 to """{"v":2}"""
        val server = localServer { answer }
        try {
            Remote.api = server.base
            assertNull(fetch())
            // The 500 fails the status check. "<html>" fails JSON parsing before the cache is
            // written. Both give null, and v stays 1.
            answer = 200 to "<html>"
            assertNull(fetch())
            assertEquals(1, Remote.cached(app)!!.getInt("v"))
        } finally { server.stop(0) }
    }

    @Test
    fun httpHelpersErrorPaths() {
        val server = localServer { ex -> if (ex.requestURI.path == "/ok") 200 to "data" else 404 to """{"error":"gone"}""" }
        try {
            val res = Http.get(server.base + "/missing")
            // A non-2xx answer is returned with its code and body rather than thrown.
            assertEquals(404, res.code)
            assertEquals("""{"error":"gone"}""", res.body)
            val to = File(app.cacheDir, "file.bin")
            assertFalse(Http.download(server.base + "/missing", to))
            assertFalse(to.exists())
            assertTrue(Http.download(server.base + "/ok", to))
            assertEquals("data", to.readText())
            // A failed download leaves no file behind, and a good one leaves no ".part" file.
            assertFalse(File(app.cacheDir, "file.bin.part").exists())
        } finally { server.stop(0) }
    }
}
