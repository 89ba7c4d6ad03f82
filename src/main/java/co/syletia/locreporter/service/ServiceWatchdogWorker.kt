package co.syletia.locreporter.service

import android.content.Context

import androidx.work.CoroutineWorker
import androidx.work.ExistingPeriodicWorkPolicy
import androidx.work.PeriodicWorkRequestBuilder
import androidx.work.WorkManager
import androidx.work.WorkerParameters

import co.syletia.locreporter.Deps

import java.util.concurrent.TimeUnit

/**
 * Restarts the foreground service when the user still wants tracking on but
 * the service is not running. It only restarts a service that is down while
 * tracking is enabled, and does not rewrite the tracking flag.
 */
class ServiceWatchdogWorker(context: Context, params: WorkerParameters) :
    CoroutineWorker(context, params) {

    override suspend fun doWork(): Result {
        // persist = false keeps the stored flag as it is. Start may refuse for lack of a session
        // or permission. Success is still returned, so the next period checks again.
        if (Deps.instance.isTrackingEnabled() && !LocationService.running) {
            TrackingController.start(applicationContext, persist = false)
        }
        return Result.success()
    }

    companion object {
        private const val UNIQUE = "service-watchdog"

        fun enqueue(context: Context) {
            // Fifteen minutes is the shortest interval WorkManager accepts for periodic work.
            val request = PeriodicWorkRequestBuilder<ServiceWatchdogWorker>(
                15,
                TimeUnit.MINUTES,
            ).build()
            // KEEP leaves an existing schedule alone, so calling this on every start does not
            // reset the timer.
            WorkManager.getInstance(context).enqueueUniquePeriodicWork(
                UNIQUE,
                ExistingPeriodicWorkPolicy.KEEP,
                request,
            )
        }

        fun cancel(context: Context) {
            WorkManager.getInstance(context).cancelUniqueWork(UNIQUE)
        }
    }
}
