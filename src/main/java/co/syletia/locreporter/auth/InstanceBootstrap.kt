package co.syletia.locreporter.auth

import android.util.Log

import co.syletia.locreporter.data.InstanceConfig
import co.syletia.locreporter.data.InstanceRepository
import co.syletia.locreporter.net.ConfigResult
import co.syletia.locreporter.net.PodApi

/**
 * Resolves an instance name (typed at sign-in) into a persisted [InstanceConfig]:
 * name → pod URL → `driverTrace.config` → Supabase URL + anon key + report interval.
 */
class InstanceBootstrap(
    private val repository: InstanceRepository,
    private val api: PodApi,
) {

    /** Outcome of resolving what the driver typed. */
    sealed interface Result {
        data class Ok(val config: InstanceConfig) : Result
        data class InvalidInstance(val message: String) : Result
        data class Unreachable(val instance: String, val message: String) : Result
    }

    /**
     * Resolves [instance] into a persisted [InstanceConfig] and returns it. Accepts a bare
     * instance name (`myfleet`) or a full pod URL.
     */
    suspend fun resolve(instance: String): Result {
        Log.i(TAG, "Resolving instance '${instance.trim()}'")

        // A null pod URL means the input could not be read as a name or URL, so nothing is fetched
        // or saved.
        val podUrl = InstanceConfig.resolvePodUrl(instance)
            ?: return Result.InvalidInstance(
                "Enter an instance name such as \"myfleet\", or a full https:// address",
            )

        Log.i(TAG, "Pod URL $podUrl — fetching driverTrace.config")
        // Nothing is persisted until the fetch succeeds, so an unreachable instance leaves the
        // previous config untouched.
        return when (val fetched = api.config(podUrl)) {
            is ConfigResult.Ok -> {
                val config = InstanceConfig(
                    instance = instance.trim(),
                    podUrl = podUrl,
                    supabaseUrl = fetched.supabaseUrl,
                    anonKey = fetched.anonKey,
                    intervalMinutes = InstanceConfig.clampInterval(fetched.intervalMinutes),
                )
                // Saved before returning Ok, so callers can read the repository straight after a
                // successful resolve.
                repository.saveConfig(config)
                Log.i(TAG, "Bootstrapped $podUrl (interval ${config.intervalMinutes}m)")
                Result.Ok(config)
            }
            is ConfigResult.Unavailable -> {
                Log.w(TAG, "Instance '${instance.trim()}' unavailable: ${fetched.message}")
                // The trimmed input is returned so the caller can name what the driver typed in
                // the error.
                Result.Unreachable(instance.trim(), fetched.message)
            }
        }
    }

    /**
     * Re-pulls `driverTrace.config` for an already-bootstrapped instance, keeping the
     * persisted instance identity and only refreshing the mutable settings (interval,
     * keys, URLs). A failure here is non-fatal — the last-known settings are kept.
     */
    suspend fun refresh() {
        val current = repository.current()
        // Without a bootstrapped instance there is no pod URL to query, so refresh does nothing.
        if (!current.bootstrapped) return

        // Only URLs, key and interval change; the instance name and pod URL stay as first
        // resolved.
        when (val fetched = api.config(current.podUrl)) {
            is ConfigResult.Ok -> repository.saveConfig(
                current.copy(
                    supabaseUrl = fetched.supabaseUrl,
                    anonKey = fetched.anonKey,
                    intervalMinutes = InstanceConfig.clampInterval(fetched.intervalMinutes),
                ),
            )
            // Keep working with the last-known settings; not fatal.
            is ConfigResult.Unavailable -> { }
        }
    }

    private companion object {
        const val TAG = "InstanceBootstrap"
    }
}
