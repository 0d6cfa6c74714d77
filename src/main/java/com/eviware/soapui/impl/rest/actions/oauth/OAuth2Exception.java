/*
 * Checked failure of an OAuth 2.0 token request.
 */
package com.eviware.soapui.impl.rest.actions.oauth;

public class OAuth2Exception extends Exception
{
	public OAuth2Exception( String message )
	{
		super( message );
	}

	public OAuth2Exception( Throwable cause )
	{
		// Copies the cause's message, so callers can show the server's error text as it is; a null
		// cause throws NullPointerException.
		super( cause.getMessage(), cause );
	}
}
