package co.syletia.locreporter.auth

/**
 * Holds both tokens so an expired access token can be renewed through refresh.
 */
data class Session(
    val accessToken: String,
    val refreshToken: String,
    /** When the access token expires. */
    val expiresAt: Long,
    val email: String?,
    val userId: String?,
)
