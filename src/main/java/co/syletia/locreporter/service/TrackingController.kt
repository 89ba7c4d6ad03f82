package co.syletia.locreporter.service

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager

import androidx.core.content.ContextCompat

import co.syletia.locreporter.Deps
import co.syletia.locreporter.upload.UploadWorker

/**
 * Starts and stops tracking with all preconditions checked: the instance must
 * be configured, a session must exist and the location permission must be
 * granted. A missing permission posts an alert instead of starting.
 */
object TrackingController {

    /**
     * Only fine location is checked; if the user grants only coarse location, this counts as
     * missing.
     */
    fun hasLocationPermission(context: Context): Boolean =
        ContextCompat.checkSelfPermission(
            context,
            Manifest.permission.ACCESS_FINE_LOCATION,
        ) == PackageManager.PERMISSION_GRANTED

    sealed interface StartResult {
        data object Started : StartResult
        data object NotConfigured : StartResult
        data object NoSession : StartResult
        data object MissingPermission : StartResult
    }

    /**
     * @param persist record the tracking flag as enabled (false for the
     * watchdog restart).
     */
    suspend fun start(context: Context, persist: Boolean = true): StartResult {
        // Checks run in this order and stop at the first failure; only a missing permission posts
        // an alert.
        val state = Deps.instance.current()
        if (!state.bootstrapped) return StartResult.NotConfigured
        if (!Deps.tokens.loggedIn.value) return StartResult.NoSession
        if (!hasLocationPermission(context)) {
            Notifications.showPermissionMissing(context)
            return StartResult.MissingPermission
        }
        // The flag is written before the service starts, so the watchdog sees tracking as enabled
        // and restarts it if it dies.
        if (persist) Deps.instance.setTrackingEnabled(true)

        ContextCompat.startForegroundService(context, LocationService.intent(context))
        ServiceWatchdogWorker.enqueue(context)
        UploadWorker.enqueueSweep(context)
        // Permission is granted by now, so any earlier permission alert no longer applies.
        Notifications.clear(context, Notifications.ID_PERMISSION)
        return StartResult.Started
    }

    suspend fun stop(context: Context, persist: Boolean = true) {
        // The flag is cleared first, so a watchdog run before the cancel below finds tracking
        // disabled and does not restart the service.
        if (persist) Deps.instance.setTrackingEnabled(false)
        context.stopService(LocationService.intent(context))
        ServiceWatchdogWorker.cancel(context)
    }
}
