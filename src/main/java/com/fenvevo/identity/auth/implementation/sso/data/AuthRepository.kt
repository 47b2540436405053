package com.fenvevo.identity.auth.implementation.sso.data

import android.content.Context
import net.openid.appauth.AuthState

/**
 * Keeps the session's [AuthState] in private shared preferences, as AppAuth's JSON form.
 */
internal class AuthRepository(context: Context) {

    private val preferences =
        context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE)

    /** The stored session, or an empty [AuthState] when no one has signed in. */
    fun getLatestAuthState(): AuthState =
        preferences.getString(KEY_AUTH_STATE, null)
            ?.let { AuthState.jsonDeserialize(it) }
            ?: AuthState()

    /** Replaces the stored session with [authState]. */
    fun persistAuthState(authState: AuthState) {
        preferences.edit().putString(KEY_AUTH_STATE, authState.jsonSerializeString()).apply()
    }

    private companion object {
        private const val PREFERENCES_NAME = "com.fenvevo.identity.auth"
        private const val KEY_AUTH_STATE = "auth_state"
    }
}
