package co.syletia.locreporter.auth

/** Creates and tears down a [Session]. */
interface AuthApi {
    /**
     * Failures come back as an AuthResult variant, not as an exception.
     */
    suspend fun login(email: String, password: String): AuthResult
    suspend fun refresh(refreshToken: String): AuthResult
    suspend fun logout(accessToken: String)
}
