/*
 * Process entry point: it synchronously wires dependencies and creates notification channels, then
 * on an IO coroutine queues an upload sweep, resumes tracking if it was enabled, and refreshes the
 * instance bootstrap.
 */
package co.syletia.locreporter

import android.app.Application
import co.syletia.locreporter.service.Notifications
import co.syletia.locreporter.service.TrackingController
import co.syletia.locreporter.upload.UploadWorker
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch

open class App : Application() {
    override fun onCreate() {
        super.onCreate()
        // This must run first, because everything below, including the background coroutine, reads
        // the lateinit properties on Deps.
        Deps.init(this)
        Notifications.createChannels(this)

        // Schedule an upload sweep and resume tracking on every cold start.
        CoroutineScope(SupervisorJob() + Dispatchers.IO).launch {
            UploadWorker.enqueueSweep(this@App)
            if (Deps.instance.isTrackingEnabled()) TrackingController.start(this@App, persist = false)
            runCatching { Deps.bootstrap.refresh() } // best effort
        }
    }
}
