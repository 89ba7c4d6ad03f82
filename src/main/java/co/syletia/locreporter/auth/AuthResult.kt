package co.syletia.locreporter.auth

/**
 * Rejected and Unreachable are kept apart so callers can tell bad credentials from a network
 * failure.
 */
sealed interface AuthResult {
    data class Ok(val session: Session) : AuthResult
    /** The credentials / refresh token were refused. */
    data class Rejected(val message: String) : AuthResult
    /** Couldn't reach the auth server. */
    data class Unreachable(val message: String) : AuthResult
}
