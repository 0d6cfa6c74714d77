/*
 * Chooses the OAuth 2.0 client facade for an entry and token type; with a single facade class, the
 * choice is fixed.
 */
package com.eviware.soapui.impl.AuthRepository;

import com.eviware.soapui.impl.rest.actions.oauth.OAuth2ClientFacade;
import com.eviware.soapui.impl.rest.actions.oauth.OltuOAuth2ClientFacade;
import com.eviware.soapui.support.editor.inspectors.auth.TokenType;

public class AuthEntryType
{
	private AuthEntryType()
	{
	}

	/**
	 * The facade that requests tokens of the given type for the entry. Access tokens are the only
	 * type, so every entry gets the Oltu-based facade.
	 */
	public static OAuth2ClientFacade getOAuth2ClientFacade( AuthEntries.OAuth20AuthEntry target, TokenType tokenType )
	{
		// Neither argument is read, so a null entry is accepted, as OAuth2Test passes.
		return new OltuOAuth2ClientFacade();
	}
}
