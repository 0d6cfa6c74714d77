/*
 * Holds the settings and tokens of an OAuth 2.0 entry as plain mutable fields with no checks.
 * OltuOAuth2ClientFacade reads the client and endpoint settings from an entry and writes the
 * tokens it receives back into it, so an entry carries its token from one call to the next.
 */
package com.eviware.soapui.impl.AuthRepository;

public class AuthEntries
{
	/**
	 * Only a holder for the nested entry type, so it is never instantiated.
	 */
	private AuthEntries()
	{
	}

	/**
	 * The settings and tokens of one OAuth 2.0 authorization entry.
	 */
	public static class OAuth20AuthEntry
	{
		/**
		 * HEADER sends the token as an Authorization Bearer header, QUERY as an access_token query
		 * parameter.
		 */
		public enum AccessTokenPosition
		{
			HEADER, QUERY
		}

		private String clientId;
		private String clientSecret;
		private String accessTokenUri;
		private String scope;
		/**
		 * requestAccessToken hands a non-empty value back without a new request, unless a new
		 * token is forced.
		 */
		private String accessToken;
		private String refreshToken;
		private AccessTokenPosition accessTokenPosition = AccessTokenPosition.HEADER;

		public String getClientId()
		{
			return clientId;
		}

		public void setClientId( String clientId )
		{
			this.clientId = clientId;
		}

		public String getClientSecret()
		{
			return clientSecret;
		}

		public void setClientSecret( String clientSecret )
		{
			this.clientSecret = clientSecret;
		}

		public String getAccessTokenUri()
		{
			return accessTokenUri;
		}

		public void setAccessTokenUri( String accessTokenUri )
		{
			this.accessTokenUri = accessTokenUri;
		}

		public String getScope()
		{
			return scope;
		}

		public void setScope( String scope )
		{
			this.scope = scope;
		}

		public String getAccessToken()
		{
			return accessToken;
		}

		public void setAccessToken( String accessToken )
		{
			this.accessToken = accessToken;
		}

		public String getRefreshToken()
		{
			return refreshToken;
		}

		public void setRefreshToken( String refreshToken )
		{
			this.refreshToken = refreshToken;
		}

		public AccessTokenPosition getAccessTokenPosition()
		{
			return accessTokenPosition;
		}

		public void setAccessTokenPosition( AccessTokenPosition accessTokenPosition )
		{
			this.accessTokenPosition = accessTokenPosition;
		}
	}
}
