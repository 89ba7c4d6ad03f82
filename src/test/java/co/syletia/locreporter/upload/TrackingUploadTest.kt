package co.syletia.locreporter.upload

import android.Manifest
import android.app.Application
import android.app.NotificationManager
import android.location.Location
import android.location.LocationManager
import android.os.Looper
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import androidx.work.ListenableWorker
import androidx.work.WorkManager
import androidx.work.testing.TestListenableWorkerBuilder
import co.syletia.locreporter.Deps
import co.syletia.locreporter.StubServerProcess
import co.syletia.locreporter.auth.AuthResult
import co.syletia.locreporter.auth.InstanceBootstrap
import co.syletia.locreporter.data.InstanceConfig
import co.syletia.locreporter.data.LocationPoint
import co.syletia.locreporter.service.LocationService
import co.syletia.locreporter.service.Notifications
import co.syletia.locreporter.service.ServiceWatchdogWorker
import java.util.UUID
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

@RunWith(AndroidJUnit4::class)
class TrackingUploadTest {
    private val app = ApplicationProvider.getApplicationContext<Application>()
    private val dao get() = Deps.db.locationPointDao()

    private suspend fun signInToStub() {
        assertTrue(Deps.bootstrap.resolve(StubServerProcess.url) is InstanceBootstrap.Result.Ok)
        assertTrue(Deps.tokens.login(StubServerProcess.EMAIL, StubServerProcess.PASSWORD) is AuthResult.Ok)
    }

    private fun point(clientId: String = UUID.randomUUID().toString(), lat: Double = 32.08) = LocationPoint(
        clientId = clientId, lat = lat, lng = 34.78, accuracy = null, speed = null, bearing = null, altitude = null,
        provider = "gps", fixTime = System.currentTimeMillis(), batteryPct = null, createdAt = System.currentTimeMillis(),
    )

    private suspend inline fun <reified W : ListenableWorker> runWorker() =
        TestListenableWorkerBuilder<W>(app).build().startWork().get()

    private fun <T : Any> eventually(read: suspend () -> T?): T {
        repeat(100) {
            shadowOf(Looper.getMainLooper()).idle()
            runBlocking { read() }?.let { return it }
            Thread.sleep(50)
        }
        throw AssertionError("condition not met in time")
    }

    @Test
    fun fixDeliveredToRunningServiceIsQueuedAndShown() {
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        val service = Robolectric.buildService(LocationService::class.java).create().startCommand(0, 1)
        assertTrue(LocationService.running)
        val fix = Location(LocationManager.GPS_PROVIDER).apply {
            latitude = 32.0853
            longitude = 34.7818
            accuracy = 6f
            time = 1_700_000_000_000
        }
        shadowOf(app.getSystemService(LocationManager::class.java)).simulateLocation(fix)

        val queued = eventually { dao.pendingBatch(10).singleOrNull() }
        assertEquals(32.0853, queued.lat, 0.0)
        assertEquals(6f, queued.accuracy)
        assertNull(queued.speed)
        assertEquals(1_700_000_000_000, queued.fixTime)
        assertEquals(1_700_000_000_000, eventually { runBlocking { Deps.instance.status.first() }.lastFixTime.takeIf { it > 0 } })
        service.destroy()
        assertFalse(LocationService.running)
    }

    @Test
    fun serviceWithoutPermissionAlertsAndStops() {
        val service = Robolectric.buildService(LocationService::class.java).create().startCommand(0, 1)
        assertTrue(shadowOf(service.get()).isStoppedBySelf)
        assertNotNull(notification(Notifications.ID_PERMISSION))
        service.destroy()
    }

    private fun notification(id: Int) =
        shadowOf(app.getSystemService(NotificationManager::class.java)).getNotification(id)

    @Test
    fun sweepWithEndedSessionAlertsAndKeepsPoints() = runBlocking {
        dao.insert(point())
        assertEquals(ListenableWorker.Result.failure(), runWorker<UploadWorker>())
        assertEquals(1, dao.count())
        assertNotNull(notification(Notifications.ID_SESSION_EXPIRED))
    }

    @Test
    fun sweepEmptiesQueueCountingDuplicatesAndDroppingRejects() = runBlocking {
        signInToStub()
        val repeated = UUID.randomUUID().toString()
        listOf(point(repeated), point(repeated), point(lat = 95.0)).forEach { dao.insert(it) }

        assertEquals(ListenableWorker.Result.success(), runWorker<UploadWorker>())
        assertEquals(0, dao.count())
        assertEquals("Sent 2 point(s)", Deps.instance.status.first().lastUploadResult)
    }

    /**
     * Pod and auth in one server: sign-in gives token a1, a refresh a2, logLocations answers
     * [upload]; config calls (the app's start-up refresh, which Deps outliving each test can
     * aim here) are refused.
     */
    private fun mockInstance(upload: (token: String?) -> MockResponse) = MockWebServer().apply {
        dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest): MockResponse {
                val body = request.body.readUtf8()
                val access = if ("refresh_token" in body) "a2" else "a1"
                return when {
                    request.path.orEmpty().startsWith("/auth/v1/token") -> MockResponse()
                        .setBody("""{"access_token":"$access","refresh_token":"r-$access","expires_in":3600}""")
                    "logLocations" in body -> upload(request.getHeader("Authorization"))
                    else -> MockResponse().setResponseCode(404)
                }
            }
        }
    }

    private suspend fun signInTo(server: MockWebServer) {
        val url = server.url("/").toString().trimEnd('/')
        Deps.instance.saveConfig(InstanceConfig("mock", url, url, "anon", 5))
        assertTrue(Deps.tokens.login("d@fleet.test", "pw") is AuthResult.Ok)
    }

    @Test
    fun authFailureRefreshesOnceAndRetriesTheBatch() = runBlocking {
        val sent = mutableListOf<String?>()
        val server = mockInstance { token ->
            sent += token
            if (token == "Bearer a1") MockResponse().setResponseCode(401).setBody("""{"status":"error","message":"Invalid token"}""")
            else MockResponse().setBody("""{"status":"","data":{"inserted":1,"duplicates":0,"rejected":[]}}""")
        }
        signInTo(server)
        dao.insert(point())

        assertEquals(ListenableWorker.Result.success(), runWorker<UploadWorker>())
        assertEquals(listOf("Bearer a1", "Bearer a2"), sent)
        assertEquals(0, dao.count())
        server.shutdown()
    }

    @Test
    fun podDownLeavesPointsQueuedWithAttemptsCounted() = runBlocking {
        val server = mockInstance { error("the pod is down") }
        signInTo(server)
        server.shutdown()
        dao.insert(point())

        assertEquals(ListenableWorker.Result.retry(), runWorker<UploadWorker>())
        assertEquals(1, dao.pendingBatch(10).single().attempts)
    }

    @Test
    fun watchdogRestartsTheServiceOnlyWhileTrackingIsOn() = runBlocking {
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        signInToStub()
        Deps.instance.setTrackingEnabled(false)
        runWorker<ServiceWatchdogWorker>()
        assertNull(shadowOf(app).nextStartedService)

        Deps.instance.setTrackingEnabled(true)
        runWorker<ServiceWatchdogWorker>()
        assertEquals(LocationService::class.java.name, shadowOf(app).nextStartedService?.component?.className)
    }

    @Test
    fun coldStartResumesTrackingAndRefreshesTheConfig() = runBlocking {
        // Robolectric started the app before this test with nothing stored; let that start's
        // coroutine get past its sweep first, so that only the start below sees what is set here.
        eventually { WorkManager.getInstance(app).getWorkInfosForUniqueWork("upload-sweep").get().firstOrNull() }
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        signInToStub()
        val fromPod = Deps.instance.current()
        Deps.instance.saveConfig(fromPod.copy(intervalMinutes = fromPod.intervalMinutes + 1))
        Deps.instance.setTrackingEnabled(true)

        app.onCreate() // as Android calls it when the process starts again
        assertEquals(LocationService::class.java.name, eventually { shadowOf(app).nextStartedService }.component?.className)
        eventually { Deps.instance.current().takeIf { it == fromPod } }
        assertTrue(Deps.instance.isTrackingEnabled())
    }
}
