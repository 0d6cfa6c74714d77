/*
 * Signals OAuth 2.0 entry settings that are missing or malformed, found before any request is
 * sent.
 */
package com.eviware.soapui.impl.rest.actions.oauth;

public class InvalidOAuthParametersException extends OAuth2Exception
{
	public InvalidOAuthParametersException( String message )
	{
		super( message );
	}
}
