package co.syletia.locreporter.net

import co.syletia.locreporter.data.LocationPoint
import kotlinx.coroutines.runBlocking
import okhttp3.OkHttpClient
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

class KadabrixApiTest {
    private val server = MockWebServer()
    private val podUrl = server.url("/").toString().trimEnd('/')
    private val api = KadabrixApi(OkHttpClient()) { KadabrixApi.Config(podUrl, "1.0") }
    private val point = LocationPoint(
        clientId = "c1", lat = 32.1, lng = 34.8, accuracy = 4f, speed = null, bearing = null, altitude = null,
        provider = "gps", fixTime = 1_700_000_000_000, batteryPct = 80, createdAt = 1,
    )

    @After
    fun stop() = server.shutdown()

    private fun reply(code: Int, body: String) = server.enqueue(MockResponse().setResponseCode(code).setBody(body))

    @Test
    fun parsesConfigAndUploadCounts() = runBlocking {
        reply(200, """{"status":"","data":{"supabaseUrl":"https://auth.test","anonKey":"k","intervalMinutes":7}}""")
        assertEquals(ConfigResult.Ok("https://auth.test", "k", 7), api.config(null))
        assertNull(server.takeRequest().getHeader("Authorization"))

        reply(200, """{"status":"","data":{"inserted":1,"duplicates":2,"rejected":[{"index":0,"reason":"lat out of range"}]}}""")
        assertEquals(UploadResult.Ok(1, 2, listOf(Rejected(0, "lat out of range"))), api.logLocations("tok", listOf(point)))
        val sent = server.takeRequest()
        assertEquals("Bearer tok", sent.getHeader("Authorization"))
        val body = sent.body.readUtf8()
        assertTrue(body, "\"clientId\":\"c1\"" in body && "\"name\":\"logLocations\"" in body && "\"appVersion\":\"1.0\"" in body)
    }

    @Test
    fun mapsErrorReplies() = runBlocking {
        reply(401, """{"status":"error","message":"Invalid token"}""")
        assertEquals(UploadResult.AuthFailure("Invalid token"), api.logLocations("tok", listOf(point)))
        reply(200, """{"status":"error","message":"User has no driverTrace permission"}""")
        assertEquals(PingResult.Forbidden("User has no driverTrace permission"), api.ping("tok"))
        reply(503, """{"status":"error","message":"Pod is restarting"}""")
        assertEquals(UploadResult.Retryable("Pod is restarting"), api.logLocations("tok", listOf(point)))
        reply(500, "")
        assertEquals(PingResult.Retryable("HTTP 500"), api.ping("tok"))
    }

    @Test
    fun deadServerIsRetryableOrUnavailable() = runBlocking {
        server.shutdown()
        assertTrue(api.logLocations("tok", listOf(point)) is UploadResult.Retryable)
        assertTrue(api.config(null) is ConfigResult.Unavailable)
    }
}
