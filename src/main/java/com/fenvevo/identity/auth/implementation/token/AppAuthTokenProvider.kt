package com.fenvevo.identity.auth.implementation.token

import com.fenvevo.identity.auth.api.sso.model.response.error.TokenError
import com.fenvevo.identity.auth.implementation.helper.AuthErrorHelper
import com.fenvevo.identity.auth.implementation.sso.data.AuthRepository
import net.openid.appauth.AuthorizationService
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException
import kotlin.coroutines.suspendCoroutine

/**
 * Gives the session's access token, refreshed at the token endpoint first when it has expired.
 */
internal class AppAuthTokenProvider(
    private val authRepository: AuthRepository,
    private val authorizationService: AuthorizationService,
    private val authErrorHelper: AuthErrorHelper,
) {

    /**
     * The current access token. A refresh is persisted. Throws the [TokenError] that
     * [AuthErrorHelper] makes of a failure; [TokenError.UnrecoverableError] when the session
     * cannot be refreshed.
     */
    suspend fun getValidToken(): String {
        val authState = authRepository.getLatestAuthState()
        return suspendCoroutine { continuation ->
            authState.performActionWithFreshTokens(authorizationService) { accessToken, _, ex ->
                when {
                    ex != null ->
                        continuation.resumeWithException(authErrorHelper.getTokenErrorFromException(ex))
                    accessToken != null -> {
                        authRepository.persistAuthState(authState)
                        continuation.resume(accessToken)
                    }
                    else -> continuation.resumeWithException(TokenError.UnrecoverableError())
                }
            }
        }
    }
}
