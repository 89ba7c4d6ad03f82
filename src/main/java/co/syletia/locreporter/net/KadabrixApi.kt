/*
 * Builds JSON calls for the driverTrace component, sends them through one private invoke helper,
 * and turns the reply into typed results for uploading location batches, fetching instance
 * configuration and pinging. Each public method builds a body with module, component, name and
 * data. invoke resolves the instance URL, adds a bearer header when given a token, and folds
 * transport, HTTP and payload problems into Envelope.Error. The Error flags come from HTTP status
 * codes plus keyword checks on the message, and each caller picks its result subtype from those
 * flags.
 */
package co.syletia.locreporter.net

import co.syletia.locreporter.data.LocationPoint
import java.io.IOException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.intOrNull
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonArray
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

/**
 * Client for the Pod's `driverTrace` component, reached through the
 * `POST /api/kdbInvoke` proxy (Bearer-token auth).
 */
class KadabrixApi(
    private val client: OkHttpClient,
    /** Read at call time. */
    private val config: () -> Config,
) : PodApi {

    /**
     * A blank podUrl makes every call that does not pass an override fail with "No instance
     * configured" before any network I/O.
     */
    data class Config(val podUrl: String, val appVersion: String)

    override suspend fun logLocations(token: String?, points: List<LocationPoint>): UploadResult {
        /**
         * An empty batch returns Ok with zero counts and makes no request at all.
         */
        if (points.isEmpty()) return UploadResult.Ok(0, 0, emptyList())
        /**
         * appVersion is read once, so every point in this batch carries the same version even if
         * the config changes mid-build.
         */
        val appVersion = config().appVersion
        val body = buildJsonObject {
            put("module", MODULE)
            put("component", COMPONENT)
            put("name", "logLocations")
            put("data", buildJsonObject {
                putJsonArray("points") { points.forEach { add(it.toJson(appVersion)) } }
            })
        }
        return when (val env = invoke(token, body)) {
            is Envelope.Ok -> {
                // Missing or non-integer counts default to 0, so a sparse success payload still
                // yields Ok rather than an error.
                val inserted = env.data["inserted"]?.jsonPrimitive?.intOrNull ?: 0
                val duplicates = env.data["duplicates"]?.jsonPrimitive?.intOrNull ?: 0
                // Entries without an integer index are dropped and a missing reason becomes
                // "unknown"; for example [{"index":3},{"reason":"x"}] yields only Rejected(3,
                // "unknown").
                val rejected = env.data["rejected"]?.jsonArray?.mapNotNull { el ->
                    val o = el.jsonObject
                    val index = o["index"]?.jsonPrimitive?.intOrNull ?: return@mapNotNull null
                    Rejected(index, o["reason"]?.jsonPrimitive?.contentOrNull ?: "unknown")
                } ?: emptyList()
                UploadResult.Ok(inserted, duplicates, rejected)
            }
            is Envelope.Error ->
                // Per-point rejections come back in `rejected`; a whole-batch
                // error is retryable unless it is an auth failure.
                if (env.isAuthFailure) UploadResult.AuthFailure(env.message)
                else UploadResult.Retryable(env.message)
        }
    }

    // `podUrlOverride` targets an instance other than the saved one.
    override suspend fun config(podUrlOverride: String?): ConfigResult {
        val body = buildJsonObject {
            put("module", MODULE)
            put("component", COMPONENT)
            put("name", "config")
            put("data", buildJsonObject {})
        }
        // Sent without a token.
        return when (val env = invoke(null, body, podUrlOverride = podUrlOverride)) {
            is Envelope.Ok -> {
                // Both supabaseUrl and anonKey must be non-blank or the result is Unavailable;
                // intervalMinutes is optional and passed as null when absent or not an integer.
                val supabaseUrl = env.data["supabaseUrl"]?.jsonPrimitive?.contentOrNull
                val anonKey = env.data["anonKey"]?.jsonPrimitive?.contentOrNull
                if (supabaseUrl.isNullOrBlank() || anonKey.isNullOrBlank()) {
                    ConfigResult.Unavailable("Instance returned an incomplete configuration")
                } else {
                    ConfigResult.Ok(
                        supabaseUrl.trimEnd(*charArrayOf()),
                        anonKey,
                        env.data["intervalMinutes"]?.jsonPrimitive?.intOrNull,
                    )
                }
            }
            is Envelope.Error -> ConfigResult.Unavailable(env.message)
        }
    }

    override suspend fun ping(token: String?): PingResult {
        val body = buildJsonObject {
            put("module", MODULE)
            put("component", COMPONENT)
            put("name", "ping")
            put("data", buildJsonObject {})
        }
        return when (val env = invoke(token, body)) {
            is Envelope.Ok -> PingResult.Ok(
                env.data["userId"]?.jsonPrimitive?.contentOrNull,
                env.data["identityId"]?.jsonPrimitive?.contentOrNull,
                env.data["serverTime"]?.jsonPrimitive?.contentOrNull,
            )
            is Envelope.Error -> when {
                // The auth check runs first, so a 403 whose message mentions permission becomes
                // AuthFailure, not Forbidden; Forbidden needs a non-401/403 code and a message
                // that matches no auth keyword.
                env.isAuthFailure -> PingResult.AuthFailure(env.message)
                env.isPermissionFailure -> PingResult.Forbidden(env.message)
                else -> PingResult.Retryable(env.message)
            }
        }
    }

    /**
     * Internal outcome of one invoke call: Ok carries the reply's data object, Error carries a
     * message and two independent classification flags.
     */
    private sealed interface Envelope {
        data class Ok(val data: JsonObject) : Envelope
        data class Error(val message: String, val isAuthFailure: Boolean, val isPermissionFailure: Boolean) : Envelope
    }

    /**
     * Runs on Dispatchers.IO because OkHttp's execute() blocks the calling thread.
     */
    private suspend fun invoke(
        accessToken: String?,
        body: JsonObject,
        podUrlOverride: String? = null,
    ): Envelope = withContext(Dispatchers.IO) {
        // A non-null override replaces the saved URL even when blank, in which case the call fails
        // below instead of falling back to the saved URL.
        val podUrl = podUrlOverride ?: config().podUrl
        if (podUrl.isBlank()) {
            return@withContext Envelope.Error("No instance configured", isAuthFailure = false, isPermissionFailure = false)
        }
        // The Authorization header is added only for a non-null token, which is how config() ends
        // up unauthenticated.
        val request = Request.Builder()
            .url("${podUrl.trimEnd(*charArrayOf())}/api/kdbInvoke")
            .apply { if (accessToken != null) addHeader("Authorization", "Bearer $accessToken") }
            .addHeader("Content-Type", "application/json")
            .post(body.toString().toRequestBody(JSON_MEDIA))
            .build()
        // Only IOException is converted to an Error; any other exception thrown here propagates to
        // the caller.
        try {
            client.newCall(request).execute().use { resp ->
                val text = resp.body?.string().orEmpty()
                // An unparseable or non-object body becomes null instead of throwing, so the error
                // branch can still report the HTTP code.
                val parsed = runCatching { json.parseToJsonElement(text).jsonObject }.getOrNull()
                val status = parsed?.get("status")?.jsonPrimitive?.contentOrNull

                // Success needs both a 2xx code and the expected status field; a 2xx reply with
                // another status, or none, takes the error branch.
                if (resp.isSuccessful && status == "") {
                    val data = parsed?.get("data")?.jsonObject
                    if (data != null) Envelope.Ok(data)
                    else Envelope.Error("Malformed response: no data", isAuthFailure = false, isPermissionFailure = false)
                } else {
                    // Falls back to the status code when the body has no message, e.g. a 502 with
                    // an HTML body yields "HTTP 502".
                    val message = parsed?.get("message")?.jsonPrimitive?.contentOrNull
                        ?: "HTTP ${resp.code}"
                    Envelope.Error(
                        message,
                        // HTTP 401/403 or an auth-like message counts as an
                        // auth failure.
                        isAuthFailure = resp.code == 401 || resp.code == 403 || isAuthMessage(message),
                        isPermissionFailure = isPermissionMessage(message),
                    )
                }
            }
        } catch (io: IOException) {
            // Transport failure.
            Envelope.Error(io.message ?: "Network error", isAuthFailure = false, isPermissionFailure = false)
        }
    }

    /**
     * Nullable fields are left out of the JSON when null rather than sent as null; fixTime, lat,
     * lng, provider, clientId and appVersion are always written.
     */
    private fun LocationPoint.toJson(appVersion: String): JsonObject = buildJsonObject {
        put("fixTime", fixTime)
        put("lat", lat)
        put("lng", lng)
        accuracy?.let { put("accuracy", it) }
        speed?.let { put("speed", it) }
        bearing?.let { put("bearing", it) }
        altitude?.let { put("altitude", it) }
        batteryPct?.let { put("batteryPct", it) }
        put("provider", provider)
        put("clientId", clientId)
        put("appVersion", appVersion)
    }

    companion object {
        const val MODULE = ""
        const val COMPONENT = "driverTrace"
        const val BATCH_SIZE = 100

        private val JSON_MEDIA = "application/json".toMediaType()
        private val json = Json { ignoreUnknownKeys = true }

        // Keyword checks over the remote error message: credential/session
        // wording counts as an auth failure.
        fun isAuthMessage(message: String): Boolean {
            // Matching is a case-insensitive substring test, so "JWT Token Is Expired" counts as
            // an auth failure.
            val m = message.lowercase()
            return "no authenticated user" in m ||
                "missing request authheader" in m ||
                "failed to get user" in m ||
                "invalid token" in m ||
                "token is expired" in m ||
                "unauthorized" in m
        }

        /**
         * Any message containing "permission", such as "Insufficient permissions", sets the
         * permission flag whatever the HTTP code.
         */
        fun isPermissionMessage(message: String): Boolean {
            val m = message.lowercase()
            return "permission" in m ||
                "poddrive" in m
        }
    }
}
