package com.fenvevo.identity.auth.api.sso.model.response.error

/**
 * Why a token exchange could not start.
 */
public sealed class TokenExchangeError(message: String) : Exception(message) {

    /**
     * There is no session to act for: no one has signed in, or the session cannot be refreshed.
     */
    public object NoActiveSession : TokenExchangeError("No active session")
}
