package co.syletia.locreporter.auth

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

/**
 * Owns the session: sign-in, sign-out and access tokens, refreshed through [auth] when expired.
 * A mutex lets one caller at a time refresh, so a rotated refresh token is never spent twice.
 */
class TokenProvider(private val store: TokenStore, private val auth: AuthApi) {

    sealed interface TokenResult {
        data class Ok(val token: String) : TokenResult
        /** No session, or the auth server refused to refresh it: sign in again. */
        data object SessionExpired : TokenResult
        /** The auth server could not be reached; the session is kept. */
        data class Unavailable(val message: String) : TokenResult
    }

    private val mutex = Mutex()
    private var session: Session? = store.load()

    private val _loggedIn = MutableStateFlow(session != null)
    val loggedIn: StateFlow<Boolean> = _loggedIn.asStateFlow()
    private val _email = MutableStateFlow(session?.email)
    val email: StateFlow<String?> = _email.asStateFlow()
    private val _sessionExpired = MutableStateFlow(false)
    val sessionExpired: StateFlow<Boolean> = _sessionExpired.asStateFlow()

    suspend fun login(email: String, password: String): AuthResult {
        val result = auth.login(email, password)
        if (result is AuthResult.Ok) mutex.withLock {
            keep(result.session)
            _sessionExpired.value = false
        }
        return result
    }

    suspend fun logout() = mutex.withLock {
        session?.let { auth.logout(it.accessToken) }
        keep(null)
    }

    suspend fun token(forceRefresh: Boolean = false): TokenResult = mutex.withLock {
        val current = session ?: return TokenResult.SessionExpired
        if (!forceRefresh && current.expiresAt > System.currentTimeMillis()) {
            return TokenResult.Ok(current.accessToken)
        }
        when (val refreshed = auth.refresh(current.refreshToken)) {
            is AuthResult.Ok -> {
                keep(refreshed.session)
                TokenResult.Ok(refreshed.session.accessToken)
            }
            is AuthResult.Rejected -> {
                keep(null)
                _sessionExpired.value = true
                TokenResult.SessionExpired
            }
            is AuthResult.Unreachable -> TokenResult.Unavailable(refreshed.message)
        }
    }

    private fun keep(newSession: Session?) {
        session = newSession
        if (newSession == null) store.forget() else store.save(newSession)
        _loggedIn.value = newSession != null
        _email.value = newSession?.email
    }
}
