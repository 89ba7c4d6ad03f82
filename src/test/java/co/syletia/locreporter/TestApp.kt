package co.syletia.locreporter

import androidx.work.Configuration
import androidx.work.testing.SynchronousExecutor
import androidx.work.testing.WorkManagerTestInitHelper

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
}
