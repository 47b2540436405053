package com.fenvevo.identity.auth.api.token.exchanger

/**
 * Exchanges a token for new session tokens (RFC 8693), with the signed-in session as the actor.
 */
public interface TokenExchanger {

    /**
     * Exchanges [subjectToken], of type [subjectTokenType] (a `urn:ietf:params:oauth:token-type:*`
     * URI), and on success makes the exchanged tokens the current session.
     */
    public suspend operator fun invoke(subjectTokenType: String, subjectToken: String): Result

    /** The outcome of an exchange. */
    public sealed interface Result {

        /** The exchanged tokens are now the session's. */
        public data object Success : Result

        /**
         * The exchange failed and the session is unchanged.
         *
         * @property message what failed, for logs.
         * @property error the cause: a [com.fenvevo.identity.auth.api.sso.model.response.error.TokenExchangeError],
         * a [com.fenvevo.identity.auth.api.sso.model.response.error.TokenError] or another exception.
         */
        public data class Failure(public val message: String, public val error: Throwable) : Result
    }
}
