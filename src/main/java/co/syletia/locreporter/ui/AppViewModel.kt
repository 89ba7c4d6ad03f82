/*
 * Holds the navigation and status state for a single-activity Compose app, built on the shared
 * `Deps` objects for tokens, instance setup, the local database and the API. Login first resolves
 * the instance and then checks the credentials. It moves to onboarding, and `startIfReady`
 * advances to STATUS only once permissions are granted and a connection check returns Ok.
 * Repository and database flows are mirrored as eagerly started StateFlows, while screen, login
 * and connection state live in private mutable flows. `logout` undoes all of it and returns to
 * LOGIN.
 */
package co.syletia.locreporter.ui

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import co.syletia.locreporter.Deps
import co.syletia.locreporter.auth.AuthResult
import co.syletia.locreporter.auth.InstanceBootstrap
import co.syletia.locreporter.auth.TokenProvider
import co.syletia.locreporter.data.InstanceConfig
import co.syletia.locreporter.data.InstanceRepository
import co.syletia.locreporter.net.PingResult
import co.syletia.locreporter.service.TrackingController
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.launch

/** State shared across the screens of the single-activity Compose app. */
class AppViewModel(app: Application) : AndroidViewModel(app) {

    /**
     * Only `goTo`, login, logout, `startIfReady` and an expired session during a connection check
     * change the current screen.
     */
    enum class Screen { LOGIN, ONBOARDING, STATUS }

    sealed interface LoginState {
        data object Idle : LoginState
        data object Busy : LoginState
        /** Instance unreachable / invalid — nothing behind it was checked. */
        data class InstanceProblem(val message: String) : LoginState
        /** The server rejected the credentials. */
        data class BadCredentials(val message: String) : LoginState
        /** The login request could not reach the server. */
        data class Unreachable(val message: String) : LoginState
    }

    sealed interface ConnectionState {
        data object Unknown : ConnectionState
        data object Busy : ConnectionState
        data class Ok(val userId: String?) : ConnectionState
        data class Forbidden(val message: String) : ConnectionState
        data class Failed(val message: String) : ConnectionState
    }

    /**
     * The start screen is read once, at construction, from the current `loggedIn` value. Later
     * changes to `loggedIn` do not move the screen by themselves.
     */
    private val _screen = MutableStateFlow(
        if (Deps.tokens.loggedIn.value) Screen.STATUS else Screen.LOGIN
    )
    val screen: StateFlow<Screen> = _screen.asStateFlow()

    private val _login = MutableStateFlow<LoginState>(LoginState.Idle)
    val login: StateFlow<LoginState> = _login.asStateFlow()

    private val _connection = MutableStateFlow<ConnectionState>(ConnectionState.Unknown)
    val connection: StateFlow<ConnectionState> = _connection.asStateFlow()

    /**
     * `SharingStarted.Eagerly` collects in `viewModelScope` from construction onward, so `.value`
     * stays current even before any screen subscribes. The given initial values show until the
     * first emission.
     */
    val config: StateFlow<InstanceConfig> = Deps.instance.config
        .stateIn(viewModelScope, SharingStarted.Eagerly, InstanceConfig.empty())
    val trackingEnabled: StateFlow<Boolean> = Deps.instance.trackingEnabled
        .stateIn(viewModelScope, SharingStarted.Eagerly, false)
    val status: StateFlow<InstanceRepository.Status> = Deps.instance.status
        .stateIn(viewModelScope, SharingStarted.Eagerly, InstanceRepository.Status(0, 0.0, 0.0, 0, ""))
    val pendingCount: StateFlow<Int> = Deps.db.locationPointDao().countFlow()
        .stateIn(viewModelScope, SharingStarted.Eagerly, 0)
    val driverEmail: StateFlow<String?> = Deps.tokens.email
    val sessionExpired: StateFlow<Boolean> = Deps.tokens.sessionExpired

    fun goTo(screen: Screen) { _screen.value = screen }

    /**
     * Full login flow: resolve the instance (fail fast if it is dead) →
     * password grant. On success go to onboarding; [LoginState] carries the
     * error otherwise.
     */
    fun login(instance: String, email: String, password: String) {
        // Busy is set before the coroutine launches, so the UI sees it at once.
        _login.value = LoginState.Busy
        viewModelScope.launch {
            // The instance is checked before any credentials are sent. Both instance failures map
            // to `InstanceProblem`, and only `Unreachable` names the instance in the message.
            when (val boot = Deps.bootstrap.resolve(instance)) {
                is InstanceBootstrap.Result.InvalidInstance -> {
                    _login.value = LoginState.InstanceProblem(boot.message); return@launch
                }
                is InstanceBootstrap.Result.Unreachable -> {
                    _login.value = LoginState.InstanceProblem(
                        "Cannot reach instance \"${boot.instance}\": ${boot.message}"); return@launch
                }
                is InstanceBootstrap.Result.Ok -> Unit
            }
            // This runs only after `resolve` returned Ok. Each failure leaves the screen unchanged
            // and stores its message in a state the UI can tell apart.
            when (val result = Deps.tokens.login(email, password)) {
                is AuthResult.Ok -> {
                    _login.value = LoginState.Idle
                    _screen.value = Screen.ONBOARDING
                    startIfReady()  // skips onboarding when permissions are already granted
                }
                is AuthResult.Rejected -> _login.value = LoginState.BadCredentials(result.message)
                is AuthResult.Unreachable -> _login.value = LoginState.Unreachable(result.message)
            }
        }
    }

    fun logout() {
        viewModelScope.launch {
            // The steps run one after another in a single coroutine. The screen switches to LOGIN
            // only after tracking is stopped, the tokens are cleared and the config is cleared.
            TrackingController.stop(getApplication())
            Deps.tokens.logout()
            Deps.instance.clearConfig()
            // Resetting to Unknown makes the next `startIfReady` run a fresh connection check.
            _connection.value = ConnectionState.Unknown
            _login.value = LoginState.Idle
            _screen.value = Screen.LOGIN
        }
    }

    /**
     * Onboarding driver: once permissions are in place, verify the backend
     * connection and only then start tracking.
     */
    fun startIfReady() {
        val context = getApplication<Application>()
        // If permissions are missing, nothing happens. Onboarding is expected to call this again
        // once they are granted.
        if (!PermissionHelper.readyToTrack(context)) return
        // Avoid a second concurrent attempt racing the first connection check.
        if (_connection.value is ConnectionState.Busy) return
        viewModelScope.launch {
            // An earlier Ok result is reused without a new ping, so after login and a successful
            // check, repeated calls start tracking directly.
            if (_connection.value !is ConnectionState.Ok) checkConnectionNow()
            if (_connection.value !is ConnectionState.Ok) {
                // Connection check failed → don't start.
                return@launch
            }
            TrackingController.start(context)
            _screen.value = Screen.STATUS
        }
    }

    /** Runs a connection check in the background. */
    fun checkConnection() {
        viewModelScope.launch { checkConnectionNow() }
    }

    /**
     * Sets Busy, gets a token, then pings with it. Each path ends with `_connection` set to a
     * non-Busy state.
     */
    private suspend fun checkConnectionNow() {
        _connection.value = ConnectionState.Busy
        val token = when (val tokenResult = Deps.tokens.token()) {
            is TokenProvider.TokenResult.Ok -> tokenResult.token
            is TokenProvider.TokenResult.SessionExpired -> {
                _connection.value = ConnectionState.Failed("Session expired")
                // An expired session sends the user back to LOGIN but leaves `_login` as it was.
                _screen.value = Screen.LOGIN
                return
            }
            is TokenProvider.TokenResult.Unavailable -> {
                _connection.value = ConnectionState.Failed(tokenResult.message)
                return
            }
        }
        // `AuthFailure` and `Retryable` both become Failed, so only their messages differ.
        // Forbidden stays separate, and `startIfReady` proceeds only on Ok.
        _connection.value = when (val result = Deps.api.ping(token)) {
            is PingResult.Ok -> ConnectionState.Ok(result.userId)
            is PingResult.Forbidden -> ConnectionState.Forbidden(result.message)
            is PingResult.AuthFailure -> ConnectionState.Failed(result.message)
            is PingResult.Retryable -> ConnectionState.Failed(result.message)
        }
    }

    /**
     * Unlike `startIfReady`, this skips the permission and connection checks. `onResult` gets the
     * start outcome when enabling and null when disabling.
     */
    fun setTracking(enabled: Boolean, onResult: (TrackingController.StartResult?) -> Unit = {}) {
        viewModelScope.launch {
            if (enabled) onResult(TrackingController.start(getApplication()))
            else {
                TrackingController.stop(getApplication())
                onResult(null)
            }
        }
    }
}
