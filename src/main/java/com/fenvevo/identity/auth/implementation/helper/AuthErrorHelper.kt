package com.fenvevo.identity.auth.implementation.helper

import com.fenvevo.identity.auth.api.sso.model.response.error.TokenError
import net.openid.appauth.AuthorizationException
import net.openid.appauth.AuthorizationException.AuthorizationRequestErrors
import net.openid.appauth.AuthorizationException.GeneralErrors
import net.openid.appauth.AuthorizationException.TokenRequestErrors

/**
 * Maps failures of AppAuth token requests to [TokenError].
 */
internal class AuthErrorHelper {

    /**
     * `invalid_grant`, `invalid_client` and `unauthorized_client` from the token endpoint, and an
     * expired session with no refresh token, give [TokenError.UnrecoverableError]; a network
     * failure gives [TokenError.NetworkError]; anything else [TokenError.UnknownError].
     */
    fun getTokenErrorFromException(e: Throwable): TokenError = when (e) {
        TokenRequestErrors.INVALID_GRANT,
        TokenRequestErrors.INVALID_CLIENT,
        TokenRequestErrors.UNAUTHORIZED_CLIENT,
        AuthorizationRequestErrors.CLIENT_ERROR -> TokenError.UnrecoverableError(e)
        GeneralErrors.NETWORK_ERROR -> TokenError.NetworkError(e)
        else -> TokenError.UnknownError(e)
    }
}
