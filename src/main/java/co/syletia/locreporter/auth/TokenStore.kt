package co.syletia.locreporter.auth

import android.content.Context

/** Keeps the signed-in [Session] on the phone across restarts; reads are synchronous. */
class TokenStore(context: Context) {
    private val prefs = context.getSharedPreferences("session", Context.MODE_PRIVATE)

    fun load(): Session? {
        val access = prefs.getString(KEY_ACCESS, null) ?: return null
        val refresh = prefs.getString(KEY_REFRESH, null) ?: return null
        return Session(
            accessToken = access,
            refreshToken = refresh,
            expiresAt = prefs.getLong(KEY_EXPIRES_AT, 0L),
            email = prefs.getString(KEY_EMAIL, null),
            userId = prefs.getString(KEY_USER_ID, null),
        )
    }

    fun save(session: Session) {
        prefs.edit()
            .putString(KEY_ACCESS, session.accessToken)
            .putString(KEY_REFRESH, session.refreshToken)
            .putLong(KEY_EXPIRES_AT, session.expiresAt)
            .putString(KEY_EMAIL, session.email)
            .putString(KEY_USER_ID, session.userId)
            .apply()
    }

    fun forget() {
        prefs.edit().clear().apply()
    }

    private companion object {
        const val KEY_ACCESS = "accessToken"
        const val KEY_REFRESH = "refreshToken"
        const val KEY_EXPIRES_AT = "expiresAt"
        const val KEY_EMAIL = "email"
        const val KEY_USER_ID = "userId"
    }
}
