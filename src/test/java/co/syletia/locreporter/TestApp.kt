package co.syletia.locreporter

import androidx.work.Configuration
import androidx.work.testing.SynchronousExecutor
import androidx.work.testing.WorkManagerTestInitHelper
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withContext

/**
 * Robolectric runs [App] as this (its Test<Name> convention). On Android the manifest's startup
 * provider initialises WorkManager before App.onCreate; Robolectric creates no providers, so
 * this does it first, with WorkManager's test executor so that no sweep runs behind a test.
 */
class TestApp : App() {
    override fun onCreate() {
        WorkManagerTestInitHelper.initializeTestWorkManager(
            this,
            Configuration.Builder().setExecutor(SynchronousExecutor()).build(),
        )
        super.onCreate()
    }

    /**
     * Android starts each run in a new process; Robolectric keeps [Deps] from test to test. Each
     * test ends signed out, with no instance and an empty queue, so the next start has no
     * session to resume or instance to refresh behind the next test.
     */
    override fun onTerminate() {
        runBlocking {
            Deps.tokens.logout()
            Deps.instance.clearConfig()
            withContext(Dispatchers.IO) { Deps.db.clearAllTables() }
        }
        super.onTerminate()
    }
}
