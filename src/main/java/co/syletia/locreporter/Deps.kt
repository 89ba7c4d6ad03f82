/*
 * Builds the process-wide object graph once: the instance repository, the database, one shared
 * OkHttp client, and the auth and API clients. Those clients get their configs from lambdas that
 * read the current instance each time they are invoked. The bootstrap then ties the repository to
 * the API.
 */
package co.syletia.locreporter

import android.app.Application
import co.syletia.locreporter.auth.InstanceBootstrap
import co.syletia.locreporter.auth.SupabaseAuth
import co.syletia.locreporter.auth.TokenProvider
import co.syletia.locreporter.auth.TokenStore
import co.syletia.locreporter.data.AppDatabase
import co.syletia.locreporter.data.DeviceInfo
import co.syletia.locreporter.data.InstanceRepository
import co.syletia.locreporter.net.KadabrixApi
import kotlinx.coroutines.runBlocking
import okhttp3.OkHttpClient
import java.util.concurrent.TimeUnit

/** Manual DI root — process-scoped singletons, initialized from [App.onCreate]. */
object Deps {
    private var initialized = false

    /**
     * Only init can assign these; reading one before init throws
     * UninitializedPropertyAccessException.
     */
    lateinit var instance: InstanceRepository
        private set
    lateinit var db: AppDatabase
        private set
    lateinit var tokens: TokenProvider
        private set
    lateinit var api: KadabrixApi
        private set
    lateinit var bootstrap: InstanceBootstrap
        private set

    fun init(app: Application) {
        if (initialized) return
        initialized = true

        instance = InstanceRepository(app)
        db = AppDatabase.build(app)

        // Auth and API share this one client, so both get a 20 s connect timeout and a 30 s read
        // timeout.
        val http = OkHttpClient.Builder()
            .connectTimeout(20, TimeUnit.SECONDS)
            .readTimeout(30, TimeUnit.SECONDS)
            .build()

        val auth = SupabaseAuth(http) {
            // runBlocking blocks the calling thread until the current instance is read, so the
            // config reflects the instance at call time, not at init.
            val inst = runBlocking { instance.current() }
            SupabaseAuth.Config(inst.supabaseUrl, inst.anonKey)
        }
        tokens = TokenProvider(TokenStore(app), auth)

        val appVersion = DeviceInfo.appVersion(app)
        api = KadabrixApi(http) {
            val inst = runBlocking { instance.current() }
            KadabrixApi.Config(inst.podUrl, appVersion)
        }

        bootstrap = InstanceBootstrap(instance, api)
    }
}
