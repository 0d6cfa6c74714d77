/*
 * Null-safe string checks.
 */
package com.eviware.soapui.support;

public class StringUtils
{
	private StringUtils()
	{
	}

	public static boolean isNullOrEmpty( String str )
	{
		// Whitespace counts as content here: "  " is not empty, unlike in hasContent.
		return str == null || str.isEmpty();
	}

	public static boolean sameString( String str1, String str2 )
	{
		// Two nulls are equal; a null is never equal to a string.
		return str1 == null ? str2 == null : str1.equals( str2 );
	}

	/**
	 * True when the string is not null and holds more than whitespace.
	 */
	public static boolean hasContent( String str )
	{
		return str != null && !str.isBlank();
	}
}
