package com.fenvevo.identity.auth.api.sso.model.response.error

/**
 * Why a token could not be obtained from the authorization server.
 */
public sealed class TokenError(message: String, cause: Throwable?) : Exception(message, cause) {

    /**
     * The session cannot give tokens any more (its grant was revoked or has run out, or nothing is
     * left to refresh it with): the user has to sign in again.
     */
    public class UnrecoverableError(cause: Throwable? = null) :
        TokenError("Session cannot be refreshed: ${cause?.message}", cause)

    /** The token endpoint could not be reached; a later attempt may succeed. */
    public class NetworkError(cause: Throwable? = null) :
        TokenError("Token endpoint unreachable: ${cause?.message}", cause)

    /** Any other failure: an OAuth error the session survives, or a malformed answer. */
    public class UnknownError(cause: Throwable? = null) :
        TokenError("Token request failed: ${cause?.message}", cause)
}
