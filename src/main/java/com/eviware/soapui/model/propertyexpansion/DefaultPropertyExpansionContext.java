/*
 * Stores properties in a HashMap, where setting a name again overwrites its value, and substitutes
 * them into text when expand() is called.
 */
package com.eviware.soapui.model.propertyexpansion;

import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Named properties, and the expansion of ${name} in a text with them.
 */
public class DefaultPropertyExpansionContext
{
	/**
	 * Matches ${, then at least one character other than }, then }; "${}" is not matched, and in
	 * "${a${b}}" the name is "a${b".
	 */
	private static final Pattern PROPERTY_EXPANSION = Pattern.compile( "\\$\\{([^}]+)}" );

	private final Map<String, String> properties = new HashMap<>();

	public void setProperty( String name, String value )
	{
		properties.put( name, value );
	}

	/**
	 * Replaces each ${name} with the property's value; names without a property are left as they
	 * are.
	 */
	public String expand( String content )
	{
		Matcher matcher = PROPERTY_EXPANSION.matcher( content );
		// quoteReplacement keeps any $ or \ in a value literal instead of letting it be read as a
		// group reference.
		return matcher.replaceAll( match -> Matcher.quoteReplacement(
				properties.getOrDefault( match.group( 1 ), match.group() ) ) );
	}
}
