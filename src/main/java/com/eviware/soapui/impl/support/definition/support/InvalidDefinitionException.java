/*
 * Signals that a text cannot be used as an interface definition.
 */
package com.eviware.soapui.impl.support.definition.support;

public class InvalidDefinitionException extends Exception
{
	public InvalidDefinitionException( String message )
	{
		super( message );
	}
}
