package co.syletia.locreporter.net

import co.syletia.locreporter.data.LocationPoint

/** The pod's `driverTrace` component; failures come back as result variants, not exceptions. */
interface PodApi {
    suspend fun logLocations(token: String?, points: List<LocationPoint>): UploadResult

    /** Fetched without a token; [podUrlOverride] targets an instance other than the saved one. */
    suspend fun config(podUrlOverride: String?): ConfigResult

    suspend fun ping(token: String?): PingResult
}

/** A point the pod refused, by its index in the sent batch. */
data class Rejected(val index: Int, val reason: String)

sealed interface UploadResult {
    data class Ok(val inserted: Int, val duplicates: Int, val rejected: List<Rejected>) : UploadResult
    data class AuthFailure(val message: String) : UploadResult
    data class Retryable(val message: String) : UploadResult
}

sealed interface ConfigResult {
    data class Ok(val supabaseUrl: String, val anonKey: String, val intervalMinutes: Int?) : ConfigResult
    data class Unavailable(val message: String) : ConfigResult
}

sealed interface PingResult {
    data class Ok(val userId: String?, val identityId: String?, val serverTime: String?) : PingResult
    data class AuthFailure(val message: String) : PingResult
    data class Forbidden(val message: String) : PingResult
    data class Retryable(val message: String) : PingResult
}
