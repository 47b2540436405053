/*
 * Tests the token exchanger against a loopback token endpoint. It uses a real AppAuth
 * AuthorizationService whose connections go to that endpoint, and an AuthRepository on the
 * Robolectric application. signIn() runs the authorization code grant and persists the resulting
 * AuthState. Each exchange then runs the exchanger against that stored state, and the tests check
 * what it persists and how each failure maps to a TokenExchanger error. runOnMainLooper() connects
 * the suspend calls with AppAuth's main-thread callbacks by pumping the main looper until a result
 * arrives.
 */
package com.fenvevo.identity.auth.implementation.token.exchanger

import android.net.Uri
import android.os.Looper
import com.fenvevo.identity.auth.api.sso.model.response.error.TokenError
import com.fenvevo.identity.auth.api.sso.model.response.error.TokenExchangeError
import com.fenvevo.identity.auth.api.token.exchanger.TokenExchanger
import com.fenvevo.identity.auth.implementation.helper.AuthErrorHelper
import com.fenvevo.identity.auth.implementation.sso.data.AuthRepository
import com.fenvevo.identity.auth.implementation.token.AppAuthTokenProvider
import com.fenvevo.loopback.TokenEndpoint
import net.openid.appauth.AppAuthConfiguration
import net.openid.appauth.AuthState
import net.openid.appauth.AuthorizationRequest
import net.openid.appauth.AuthorizationResponse
import net.openid.appauth.AuthorizationService
import net.openid.appauth.AuthorizationServiceConfiguration
import net.openid.appauth.ResponseTypeValues
import net.openid.appauth.TokenResponse
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import kotlin.coroutines.Continuation
import kotlin.coroutines.EmptyCoroutineContext
import kotlin.coroutines.startCoroutine

@RunWith(RobolectricTestRunner::class)
class TokenExchangerImplTest {

    private val endpoint = TokenEndpoint()
    private val context = RuntimeEnvironment.getApplication()
    private val repository = AuthRepository(context)
    /**
     * The loopback connection builder sends the service's HTTP requests to the in-process
     * endpoint.
     */
    private val service = AuthorizationService(
        context, AppAuthConfiguration.Builder().setConnectionBuilder(TokenEndpoint.LOOPBACK_CONNECTIONS).build()
    )
    private val helper = AuthErrorHelper()
    /**
     * The exchanger, its token provider and the test share one repository and one service, so the
     * state signIn() persists is the state the exchanger reads.
     */
    private val exchanger = TokenExchangerImpl(repository, service, AppAuthTokenProvider(repository, service, helper), helper)

    @After
    fun stop() {
        // stop() runs after every test, including the one that has already closed the endpoint
        // itself.
        service.dispose()
        endpoint.close()
    }

    /** Runs [block], letting the main looper deliver AppAuth's callbacks until it finishes. */
    private fun <T> runOnMainLooper(block: suspend () -> T): T {
        // Stays null until the continuation runs. With no dispatcher in the context, the block
        // runs on this thread until it first suspends, then resumes on whichever thread calls
        // resumeWith.
        var outcome: Result<T>? = null
        block.startCoroutine(Continuation(EmptyCoroutineContext) { outcome = it })
        val deadline = System.currentTimeMillis() + 10_000
        // Idles the main looper about every 5 ms, for at most 10 s of wall time.
        while (outcome == null && System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(5)
        }
        // After a timeout outcome is still null, so !! throws NullPointerException. A failed
        // result is rethrown by getOrThrow().
        return outcome!!.getOrThrow()
    }

    /** Signs "merchant-1" in with the authorization code grant, as the app does after the browser step. */
    private fun signIn(): AuthState {
        val configuration = AuthorizationServiceConfiguration(endpoint.authorizationUri(), endpoint.tokenUri())
        val request = AuthorizationRequest.Builder(
            configuration, "pos-app", ResponseTypeValues.CODE, Uri.parse("com.fenvevo.pos:/callback")
        ).build()
        // Gets a code straight from the endpoint for client "pos-app" and "merchant-1", tied to
        // the request's code challenge, so no browser step runs.
        val code = endpoint.issueAuthorizationCode("pos-app", "merchant-1", request.codeVerifierChallenge)
        val response = AuthorizationResponse.Builder(request).setAuthorizationCode(code).build()
        val tokens = runOnMainLooper {
            // Turns AppAuth's callback into a suspension: when no tokens come back, it resumes
            // with the exception passed alongside.
            kotlin.coroutines.suspendCoroutine<TokenResponse> { continuation ->
                service.performTokenRequest(response.createTokenExchangeRequest()) { tokens, ex ->
                    continuation.resumeWith(if (tokens != null) Result.success(tokens) else Result.failure(ex!!))
                }
            }
        }
        // Persisted so the exchanger finds this session; no registration response is attached.
        return AuthState(response, tokens, null).also { repository.persistAuthState(it) }
    }

    /**
     * Requests an access token in exchange for subject, waiting on the main looper in the same way
     * as signIn().
     */
    private fun exchange(subject: String) = runOnMainLooper { exchanger(TokenEndpoint.ACCESS_TOKEN_TYPE, subject) }

    /**
     * A plain cast, so a Success result fails the test with ClassCastException.
     */
    private fun errorOf(result: TokenExchanger.Result) = (result as TokenExchanger.Result.Failure).error

    @Test
    fun exchangesATokenAndPersistsTheNewSession() {
        val before = signIn()

        assertEquals(TokenExchanger.Result.Success, exchange("partner-token-42"))

        val after = repository.getLatestAuthState()
        // The exchange replaces the access token, and the endpoint links the new token to the
        // exchanged subject. The stored authorization response, shown by its code, is carried
        // over.
        assertNotEquals(before.accessToken, after.accessToken)
        assertEquals("partner-token-42", endpoint.subjectOf(after.accessToken!!))
        assertEquals(before.lastAuthorizationResponse!!.authorizationCode, after.lastAuthorizationResponse!!.authorizationCode)
    }

    @Test
    fun noSessionOrAnUnrefreshableOneIsNoActiveSession() {
        // Nothing has been persisted yet in this test.
        assertEquals(TokenExchangeError.NoActiveSession, errorOf(exchange("partner-token")))

        val session = signIn()
        // Revokes the refresh token and stores an access token that expired a second ago. The
        // result is a session that cannot be refreshed, which also counts as no active session.
        endpoint.revoke(session.refreshToken!!)
        val expired = TokenResponse.Builder(session.lastTokenResponse!!.request)
            .setAccessToken(session.accessToken).setRefreshToken(session.refreshToken)
            .setAccessTokenExpirationTime(System.currentTimeMillis() - 1_000).build()
        repository.persistAuthState(AuthState(session.lastAuthorizationResponse!!, expired, null))
        assertEquals(TokenExchangeError.NoActiveSession, errorOf(exchange("partner-token")))
    }

    @Test
    fun refusedOrUnreachableExchangesMapThroughTheHelper() {
        val session = signIn()
        assertTrue(errorOf(exchange("")) is TokenError.UnknownError) // invalid_request

        endpoint.revoke(session.accessToken!!)
        assertTrue(errorOf(exchange("partner-token")) is TokenError.UnrecoverableError) // invalid_grant

        // With the endpoint closed the request fails as a network error, and the stored access
        // token is left as signIn() wrote it.
        endpoint.close()
        assertTrue(errorOf(exchange("partner-token")) is TokenError.NetworkError)
        assertEquals(session.accessToken, repository.getLatestAuthState().accessToken)
    }
}
