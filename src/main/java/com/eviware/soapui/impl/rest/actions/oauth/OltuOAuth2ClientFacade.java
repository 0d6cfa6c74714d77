/*
 * Gets OAuth 2.0 access tokens with the client-credentials grant, refreshes them with the
 * refresh-token grant and attaches a token to an outgoing HTTP request. Both grants take one path:
 * tokenRequest fills in the endpoint and client credentials, buildTokenRequest checks the entry
 * and encodes the body, and requestToken sends the request and writes the tokens it receives onto
 * the entry. The entry is the shared state, and a stored access token short-circuits later
 * requests until a new one is forced.
 */
package com.eviware.soapui.impl.rest.actions.oauth;

import com.eviware.soapui.impl.AuthRepository.AuthEntries;
import com.eviware.soapui.impl.AuthRepository.AuthEntries.OAuth20AuthEntry.AccessTokenPosition;
import com.eviware.soapui.model.propertyexpansion.DefaultPropertyExpansionContext;
import com.eviware.soapui.support.StringUtils;

import java.net.URISyntaxException;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionException;

import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.client.utils.URIBuilder;
import org.apache.oltu.oauth2.client.OAuthClient;
import org.apache.oltu.oauth2.client.URLConnectionClient;
import org.apache.oltu.oauth2.client.request.OAuthClientRequest;
import org.apache.oltu.oauth2.client.response.OAuthJSONAccessTokenResponse;
import org.apache.oltu.oauth2.common.exception.OAuthProblemException;
import org.apache.oltu.oauth2.common.exception.OAuthSystemException;
import org.apache.oltu.oauth2.common.message.types.GrantType;
import org.apache.oltu.oauth2.common.token.BasicOAuthToken;
import org.apache.oltu.oauth2.common.token.OAuthToken;

/**
 * OAuth 2.0 client facade on the Apache Oltu client: the client-credentials grant for new access
 * tokens and the refresh-token grant for refreshing them.
 */
public class OltuOAuth2ClientFacade implements OAuth2ClientFacade
{
	@Override
	public CompletableFuture<OAuthToken> requestAccessToken( AuthEntries.OAuth20AuthEntry target, boolean useAsynchronousExecution ) throws OAuth2Exception
	{
		return requestAccessToken( target, useAsynchronousExecution, false );
	}

	@Override
	public CompletableFuture<OAuthToken> requestAccessToken( AuthEntries.OAuth20AuthEntry target, boolean useAsynchronousExecution,
			boolean alwaysRequestNewToken ) throws OAuth2Exception
	{
		// An empty string counts as no token. When a token is stored, the result is an already
		// completed future and no request is sent; it carries the stored refresh token and scope,
		// with null in the other two fields.
		if( !StringUtils.isNullOrEmpty( target.getAccessToken() ) && !alwaysRequestNewToken )
		{
			return CompletableFuture.completedFuture(
					new BasicOAuthToken( target.getAccessToken(), null, null, target.getRefreshToken(), target.getScope() ) );
		}

		// The request is built and checked before the sync/async choice, so invalid parameters
		// throw InvalidOAuthParametersException from this call even when asynchronous execution is
		// asked for.
		OAuthClientRequest request = buildTokenRequest( target, tokenRequest( target, GrantType.CLIENT_CREDENTIALS )
				.setScope( target.getScope() ) );
		if( !useAsynchronousExecution )
		{
			// Runs on the calling thread; a failure is thrown from this method, not stored in the
			// future.
			return CompletableFuture.completedFuture( requestToken( target, request ) );
		}

		// Runs on the common fork-join pool. The checked OAuth2Exception is wrapped in
		// CompletionException, and get() on the future unwraps it, so the ExecutionException's
		// cause is the OAuth2Exception itself.
		return CompletableFuture.supplyAsync( () -> {
			try
			{
				return requestToken( target, request );
			}
			catch( OAuth2Exception e )
			{
				throw new CompletionException( e );
			}
		} );
	}

	@Override
	public void applyAccessToken( DefaultPropertyExpansionContext context, AuthEntries.OAuth20AuthEntry target, HttpRequestBase httpMethod,
			String accessTokenStr )
	{
		// Property expansions such as ${token} are resolved first; unknown names stay as written.
		String accessToken = context.expand( accessTokenStr );
		if( target.getAccessTokenPosition() == AccessTokenPosition.QUERY )
		{
			try
			{
				httpMethod.setURI( new URIBuilder( httpMethod.getURI() ).addParameter( "access_token", accessToken ).build() );
			}
			catch( URISyntaxException e )
			{
				throw new IllegalArgumentException( e );
			}
		}
		else
		{
			// Any position other than QUERY, null included, ends here; setHeader replaces any
			// Authorization header already on the request.
			httpMethod.setHeader( "Authorization", "Bearer " + accessToken );
		}
	}

	@Override
	public void refreshAccessToken( AuthEntries.OAuth20AuthEntry target ) throws OAuth2Exception
	{
		// Checked before the endpoint settings, so a missing refresh token is reported first.
		if( StringUtils.isNullOrEmpty( target.getRefreshToken() ) )
		{
			throw new InvalidOAuthParametersException( "No refresh token" );
		}

		// The refresh grant sends no scope; the new tokens land on the entry through requestToken,
		// and nothing is returned.
		requestToken( target, buildTokenRequest( target, tokenRequest( target, GrantType.REFRESH_TOKEN )
				.setRefreshToken( target.getRefreshToken() ) ) );
	}

	private static OAuthClientRequest.TokenRequestBuilder tokenRequest( AuthEntries.OAuth20AuthEntry target, GrantType grantType )
	{
		// The parameters shared by both grants; the client secret is passed as it is and is not
		// checked anywhere in this class.
		return OAuthClientRequest.tokenLocation( target.getAccessTokenUri() )
				.setGrantType( grantType )
				.setClientId( target.getClientId() )
				.setClientSecret( target.getClientSecret() );
	}

	/**
	 * Checks the entry's parameters, then puts the request's parameters in its body.
	 */
	private static OAuthClientRequest buildTokenRequest( AuthEntries.OAuth20AuthEntry target, OAuthClientRequest.TokenRequestBuilder builder )
			throws OAuth2Exception
	{
		// The checks run in this order, so an entry with both an empty ID and an empty URI reports
		// the ID.
		if( StringUtils.isNullOrEmpty( target.getClientId() ) )
		{
			throw new InvalidOAuthParametersException( "Client ID is empty" );
		}
		if( StringUtils.isNullOrEmpty( target.getAccessTokenUri() ) )
		{
			throw new InvalidOAuthParametersException( "Access Token URI is empty" );
		}
		if( !target.getAccessTokenUri().matches( "(?i)https?://.+" ) )
		{
			throw new InvalidOAuthParametersException( "Access Token URI is not an http or https URL: " + target.getAccessTokenUri() );
		}

		try
		{
			// Puts the grant parameters form-encoded in the request body.
			return builder.buildBodyMessage();
		}
		catch( OAuthSystemException e )
		{
			throw new OAuth2Exception( e );
		}
	}

	/**
	 * Sends the token request and stores the access token received on the entry, with the refresh
	 * token when one comes back.
	 */
	private static OAuthToken requestToken( AuthEntries.OAuth20AuthEntry target, OAuthClientRequest request ) throws OAuth2Exception
	{
		try
		{
			// A new client on every call. OAuthProblemException carries the endpoint's OAuth
			// error, such as "invalid_client, Client authentication failed" in OAuth2Test.
			OAuthToken token = new OAuthClient( new URLConnectionClient() )
					.accessToken( request, OAuthJSONAccessTokenResponse.class )
					.getOAuthToken();
			// Written on whichever thread runs the request, which is a pool thread in the
			// asynchronous case.
			target.setAccessToken( token.getAccessToken() );
			// A response without a refresh token keeps the one already stored.
			if( token.getRefreshToken() != null )
			{
				target.setRefreshToken( token.getRefreshToken() );
			}
			return token;
		}
		catch( OAuthSystemException | OAuthProblemException e )
		{
			throw new OAuth2Exception( e );
		}
	}
}
