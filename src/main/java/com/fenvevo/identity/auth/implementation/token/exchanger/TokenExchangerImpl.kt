/*
 * Performs an OAuth token exchange: it takes the client configuration and client id from the
 * stored auth state's last token request, adds a current access token as the actor token next to
 * the caller's subject token, and sends the request through AppAuth. On success it builds a new
 * auth state from the previous authorization response and the new token response and persists it.
 * Failures while getting the actor token or during the network call are logged and returned as
 * Failure results, not thrown.
 */
package com.fenvevo.identity.auth.implementation.token.exchanger

import com.fenvevo.android.logging.Log
import com.fenvevo.identity.auth.api.sso.model.response.error.TokenError
import com.fenvevo.identity.auth.api.sso.model.response.error.TokenExchangeError
import com.fenvevo.identity.auth.api.token.exchanger.TokenExchanger
import com.fenvevo.identity.auth.implementation.helper.AuthErrorHelper
import com.fenvevo.identity.auth.implementation.sso.data.AuthRepository
import com.fenvevo.identity.auth.implementation.token.AppAuthTokenProvider
import net.openid.appauth.AuthState
import net.openid.appauth.AuthorizationService
import net.openid.appauth.TokenRequest
import net.openid.appauth.TokenResponse
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException
import kotlin.coroutines.suspendCoroutine

internal class TokenExchangerImpl(
    private val authRepository: AuthRepository,
    private val authorizationService: AuthorizationService,
    private val tokenProvider: AppAuthTokenProvider,
    private val authErrorHelper: AuthErrorHelper
) : TokenExchanger {

    override suspend operator fun invoke(subjectTokenType: String, subjectToken: String) : TokenExchanger.Result {

        Log.d(TAG, "Start exchanging token with subject_token_type: $subjectTokenType")

        // The exchange needs both a prior token response, for its request's configuration, and a
        // prior authorization response, for the new state; if either is missing, it fails with
        // NoActiveSession.
        val authState = authRepository.getLatestAuthState()
        val tokenRequest = authState.lastTokenResponse?.request
        if (tokenRequest == null) {
            Log.e(TAG, "No latest token request found in AuthState!")
            return TokenExchanger.Result.Failure("No latest token request found in AuthState!", TokenExchangeError.NoActiveSession)
        }

        val previousResponse = authState.lastAuthorizationResponse
        if (previousResponse == null) {
            Log.e(TAG, "No last authorization response found in AuthState!")
            return TokenExchanger.Result.Failure("No last authorization response found in AuthState!", TokenExchangeError.NoActiveSession)
        }

        val actorTokenResult = runCatching {
            tokenProvider.getValidToken()
        }
        val actorTokenError = actorTokenResult.exceptionOrNull()
        if (actorTokenError != null) {
            // An UnrecoverableError from the provider counts as a lost session, so it becomes
            // NoActiveSession; any other throwable is passed through unchanged as the failure's
            // error.
            val error = (actorTokenError as? TokenError.UnrecoverableError)
                ?.let { TokenExchangeError.NoActiveSession } ?: actorTokenError
            Log.e(TAG, "Failed to obtain actor token for token exchange: $actorTokenError")
            return TokenExchanger.Result.Failure("Failed to obtain actor token for token exchange: $actorTokenError", error)
        }

        // This cannot throw, because the failure case has already returned above.
        val actorToken = actorTokenResult.getOrThrow()

        // Reusing the previous request's configuration and client id sends the exchange to the
        // same token endpoint as the client's earlier requests.
        val tokenExchangeRequest = TokenRequest.Builder(tokenRequest.configuration, tokenRequest.clientId)
            .setGrantType("urn:ietf:params:oauth:grant-type:token-exchange")
            .setAdditionalParameters(
                mapOf(
                    "subject_token_type" to subjectTokenType,
                    "subject_token" to subjectToken,
                    "actor_token_type" to "urn:ietf:params:oauth:token-type:access_token",
                    "actor_token" to actorToken
                )
            )
            .build()

        val tokenResponseResult = runCatching {
            // Bridges AppAuth's callback into the coroutine. An exception takes precedence over a
            // response; if both are null, an IllegalStateException is raised so the coroutine
            // still resumes.
            suspendCoroutine<TokenResponse> { continuation ->
                authorizationService.performTokenRequest(tokenExchangeRequest) { tokenResponse, ex ->
                    when {
                        ex != null -> continuation.resumeWithException(ex)
                        tokenResponse != null -> continuation.resume(tokenResponse)
                        else -> continuation.resumeWithException(IllegalStateException("No token or error received from AppAuth"))
                    }
                }
            }
        }

        val e = tokenResponseResult.exceptionOrNull()
        if (e == null) {
            val tokenResponse = tokenResponseResult.getOrThrow()
            Log.d(TAG, "Token exchange succeeded")
            // The new state replaces the stored one; the null third argument means no
            // authorization exception is recorded.
            val newAuthState = AuthState(previousResponse, tokenResponse, null)
            authRepository.persistAuthState(newAuthState)
            return TokenExchanger.Result.Success
        } else {
            val error = "Token exchange failed: $e"
            Log.e(TAG, error)
            // The helper turns the raw exception into the TokenError carried by the Failure
            // result.
            val tokenError = authErrorHelper.getTokenErrorFromException(e)
            return TokenExchanger.Result.Failure(error, tokenError)
        }
    }

    companion object {
        private const val TAG = "TokenExchangerImpl"
    }
}
