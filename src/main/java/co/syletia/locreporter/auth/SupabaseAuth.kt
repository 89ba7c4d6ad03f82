/*
 * Signs users in, refreshes tokens and signs out against a GoTrue-style auth service using OkHttp.
 * Login and refresh both go through the private token call, which posts a JSON body to
 * /auth/v1/token with the grant type in the query string and maps the HTTP outcome onto AuthResult
 * variants. The config function is called again on every request, so changes take effect without
 * rebuilding this object. Each network call runs on Dispatchers.IO.
 */
package co.syletia.locreporter.auth

import java.io.IOException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.longOrNull
import kotlinx.serialization.json.put
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

/**
 * Supabase GoTrue client: email/password sign-in (`grant_type=password`), token
 * refresh (`refresh_token`), and best-effort server-side logout. Sends `apikey` +
 * `Authorization: Bearer` and parses responses with kotlinx.serialization.
 */
class SupabaseAuth(
    private val client: OkHttpClient,
    private val config: () -> Config,
) : AuthApi {

    /** Snapshot of the backend config, read at call time. */
    data class Config(val supabaseUrl: String, val anonKey: String)

    private companion object {
        val JSON_MEDIA = "application/json".toMediaType()
        val json = Json { ignoreUnknownKeys = true }
    }

    override suspend fun login(email: String, password: String): AuthResult {
        val body = buildJsonObject {
            put("email", email.trim())
            put("password", password)
        }
        // The trimmed email goes into the request body and is also used as the session email when
        // the response has no user.email.
        return token("password", body, fallbackEmail = email.trim())
    }

    override suspend fun refresh(refreshToken: String): AuthResult {
        val body = buildJsonObject { put("refresh_token", refreshToken) }
        return token("refresh_token", body, fallbackEmail = null)
    }

    override suspend fun logout(accessToken: String) {
        withContext(Dispatchers.IO) {
            val cfg = config()
            // runCatching swallows every failure here, so logout never reports network or HTTP
            // errors to the caller.
            runCatching {
                val request = Request.Builder()
                    .url("${cfg.supabaseUrl.trimEnd('/')}/auth/v1/logout")
                    .addHeader("apikey", cfg.anonKey)
                    .addHeader("Authorization", "Bearer $accessToken")
                    .post(ByteArray(0).toRequestBody(JSON_MEDIA))
                    .build()
                // Closing the response releases the connection; the status code is not checked.
                client.newCall(request).execute().close()
            }
        }
    }

    private suspend fun token(grantType: String, body: JsonObject, fallbackEmail: String?): AuthResult =
        withContext(Dispatchers.IO) {
            // Read the config on each call.
            val cfg = config()
            // A blank URL or key is reported as Rejected without any network call, so callers do
            // not treat it as a connectivity problem.
            if (cfg.supabaseUrl.isBlank() || cfg.anonKey.isBlank()) {
                return@withContext AuthResult.Rejected("Supabase URL / anon key are not configured")
            }
            val request = Request.Builder()
                .url("${cfg.supabaseUrl.trimEnd('/')}/auth/v1/token?grant_type=$grantType")
                .addHeader("apikey", cfg.anonKey)
                .addHeader("Content-Type", "application/json")
                .post(body.toString().toRequestBody(JSON_MEDIA))
                .build()
            try {
                client.newCall(request).execute().use { resp ->
                    val text = resp.body?.string().orEmpty()
                    // A body that is not a JSON object yields null instead of throwing; for
                    // example, an HTML 502 page falls through to the message "HTTP 502".
                    val obj = runCatching { json.parseToJsonElement(text).jsonObject }.getOrNull()
                    if (resp.isSuccessful && obj != null) {
                        val access = obj["access_token"]?.jsonPrimitive?.contentOrNull
                        val refresh = obj["refresh_token"]?.jsonPrimitive?.contentOrNull
                        // A success status without both tokens still counts as Rejected, using the
                        // server's error text if it has any.
                        if (access.isNullOrBlank() || refresh.isNullOrBlank()) {
                            return@use AuthResult.Rejected(errorMessage(obj) ?: "Malformed auth response")
                        }
                        // The server's expires_in is in seconds and defaults to 3600 when absent;
                        // at time T it gives expiresAt = T + 3,600,000 ms.
                        val expiresIn = obj["expires_in"]?.jsonPrimitive?.longOrNull ?: 3600L
                        val user = obj["user"]?.jsonObject
                        AuthResult.Ok(
                            Session(
                                accessToken = access,
                                refreshToken = refresh,
                                expiresAt = System.currentTimeMillis() + expiresIn * 1000,
                                email = user?.get("email")?.jsonPrimitive?.contentOrNull ?: fallbackEmail,
                                userId = user?.get("id")?.jsonPrimitive?.contentOrNull,
                            ),
                        )
                    } else {
                        // For example, a 400 with error_description "Invalid login credentials"
                        // becomes Rejected with that text, while a 503 with an empty body becomes
                        // Unreachable("HTTP 503").
                        val msg = obj?.let { errorMessage(it) } ?: "HTTP ${resp.code}"
                        // >=500 = server unavailable; <500 = server rejected the request.
                        if (resp.code >= 500) AuthResult.Unreachable(msg) else AuthResult.Rejected(msg)
                    }
                }
            } catch (e: IOException) {
                // Only IOException is mapped here; any other exception thrown above reaches the
                // caller.
                AuthResult.Unreachable(e.message ?: "Network error")
            }
        }

    /**
     * Returns the first non-null value from error_description, msg, message and error, in that
     * order, or null when none of them is present.
     */
    private fun errorMessage(obj: JsonObject): String? =
        obj["error_description"]?.jsonPrimitive?.contentOrNull
            ?: obj["msg"]?.jsonPrimitive?.contentOrNull
            ?: obj["message"]?.jsonPrimitive?.contentOrNull
            ?: obj["error"]?.jsonPrimitive?.contentOrNull
}
