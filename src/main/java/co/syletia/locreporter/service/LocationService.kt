package co.syletia.locreporter.service

import android.app.Service
import android.content.Context
import android.content.Intent
import android.content.pm.ServiceInfo
import android.location.Location
import android.location.LocationListener
import android.location.LocationManager
import android.os.IBinder
import android.os.Looper

import androidx.core.app.ServiceCompat

import co.syletia.locreporter.Deps
import co.syletia.locreporter.R
import co.syletia.locreporter.data.AppDatabase
import co.syletia.locreporter.data.DeviceInfo
import co.syletia.locreporter.data.LocationPoint
import co.syletia.locreporter.upload.UploadWorker

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking

import java.util.UUID

/**
 * The foreground service that takes GPS fixes at the instance's interval and queues each one
 * for upload. Without the location permission it posts an alert and stops.
 */
class LocationService : Service(), LocationListener {

    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    private val locationManager by lazy { getSystemService(Context.LOCATION_SERVICE) as LocationManager }

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onCreate() {
        super.onCreate()
        running = true
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        if (!TrackingController.hasLocationPermission(this)) {
            Notifications.showPermissionMissing(this)
            stopSelf()
            return START_NOT_STICKY
        }
        val minutes = runBlocking { Deps.instance.current().intervalMinutes }
        ServiceCompat.startForeground(
            this,
            Notifications.ID_TRACKING,
            Notifications.trackingNotification(this, getString(R.string.status_on_sub, minutes)),
            ServiceInfo.FOREGROUND_SERVICE_TYPE_LOCATION,
        )
        // Requesting again with the same listener replaces the earlier request, so a repeated
        // start follows the configured interval.
        locationManager.requestLocationUpdates(
            LocationManager.GPS_PROVIDER,
            minutes * 60_000L,
            0f,
            this,
            Looper.getMainLooper(),
        )
        return START_STICKY
    }

    override fun onLocationChanged(location: Location) {
        scope.launch { record(location) }
    }

    private suspend fun record(location: Location) {
        val dao = Deps.db.locationPointDao()
        dao.insert(
            LocationPoint(
                clientId = UUID.randomUUID().toString(),
                lat = location.latitude,
                lng = location.longitude,
                accuracy = if (location.hasAccuracy()) location.accuracy else null,
                speed = if (location.hasSpeed()) location.speed else null,
                bearing = if (location.hasBearing()) location.bearing else null,
                altitude = if (location.hasAltitude()) location.altitude else null,
                provider = location.provider.orEmpty(),
                fixTime = location.time,
                batteryPct = DeviceInfo.batteryPercent(this),
                createdAt = System.currentTimeMillis(),
            ),
        )
        dao.trimTo(AppDatabase.QUEUE_CAP)
        Deps.instance.recordFix(location.latitude, location.longitude, location.time)
        UploadWorker.enqueueSweep(this)
    }

    override fun onDestroy() {
        locationManager.removeUpdates(this)
        scope.cancel()
        running = false
        super.onDestroy()
    }

    companion object {
        @Volatile
        var running = false
            private set

        fun intent(context: Context) = Intent(context, LocationService::class.java)
    }
}
