/*
 * Kinds of OAuth token a facade can be asked for; access tokens are the only kind.
 */
package com.eviware.soapui.support.editor.inspectors.auth;

public enum TokenType
{
	ACCESS
}
