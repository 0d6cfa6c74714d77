package com.eviware.soapui.impl.rest.actions.oauth;

import com.eviware.soapui.impl.AuthRepository.AuthEntries;
import com.eviware.soapui.model.propertyexpansion.DefaultPropertyExpansionContext;

import java.util.concurrent.CompletableFuture;

import org.apache.http.client.methods.HttpRequestBase;
import org.apache.oltu.oauth2.common.token.OAuthToken;

/**
 * OAuth 2.0 client facade.
 */
public interface OAuth2ClientFacade {

    /**
     * Retrieves and returns an access token by using settings from {@code target}.
     *
     * @return A future holding the retrieved OAuth token.
     */
    CompletableFuture<OAuthToken> requestAccessToken(AuthEntries.OAuth20AuthEntry target, boolean useAsynchronousExecution) throws OAuth2Exception;

    /**
     * Requests and returns an access token by using settings from {@code target}.
     *
     * @param alwaysRequestNewToken
     *            Whether an existing token should be ignored and a new token requested.
     * @return A future holding the retrieved OAuth token.
     */
    CompletableFuture<OAuthToken> requestAccessToken(AuthEntries.OAuth20AuthEntry target,
                                                     boolean useAsynchronousExecution,
                                                     boolean alwaysRequestNewToken) throws OAuth2Exception;

    /**
     * Applies accessTokenStr to httpMethod using the settings of target. The context is supplied
     * for property expansion.
     */
    void applyAccessToken(DefaultPropertyExpansionContext context,
                          AuthEntries.OAuth20AuthEntry target,
                          HttpRequestBase httpMethod,
                          String accessTokenStr);

    /**
     * Declares Exception, so callers must be ready to handle any kind of failure while the token
     * is refreshed for target.
     */
    void refreshAccessToken(AuthEntries.OAuth20AuthEntry target) throws Exception;
}
