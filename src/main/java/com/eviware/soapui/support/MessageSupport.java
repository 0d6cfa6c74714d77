/*
 * Looks up localized strings in a resource bundle chosen by package.
 */
package com.eviware.soapui.support;

import java.util.ResourceBundle;

/**
 * The messages of a package, read from the "messages" properties bundle beside its classes.
 */
public class MessageSupport
{
	private final ResourceBundle bundle;

	private MessageSupport( ResourceBundle bundle )
	{
		this.bundle = bundle;
	}

	public static MessageSupport getMessages( Class<?> clazz )
	{
		// For a class in com.eviware.soapui.support the bundle is
		// com.eviware.soapui.support.messages; a missing bundle throws MissingResourceException
		// here.
		return new MessageSupport( ResourceBundle.getBundle( clazz.getPackageName() + ".messages" ) );
	}

	public String get( String key )
	{
		// A missing key throws MissingResourceException.
		return bundle.getString( key );
	}
}
