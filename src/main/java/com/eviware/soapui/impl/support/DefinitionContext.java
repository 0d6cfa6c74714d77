/*
 * Holds a definition URL and a factory. Every getInterfaceDefinition() call opens the URL again,
 * reads it whole as UTF-8 and passes the text to the factory; nothing is cached.
 */
package com.eviware.soapui.impl.support;

import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.function.Function;

/**
 * Loads an interface's definition from its URL, such as a file: or http: URL, and hands the text
 * to the factory that makes the definition.
 */
public class DefinitionContext<T>
{
	private final String url;
	private final Function<String, T> definitionFactory;

	public DefinitionContext( String url, Function<String, T> definitionFactory )
	{
		this.url = url;
		this.definitionFactory = definitionFactory;
	}

	public T getInterfaceDefinition() throws IOException
	{
		// A malformed or relative URL throws IllegalArgumentException, and an unknown protocol or
		// unreadable target throws IOException; the stream is closed even when the factory throws.
		try( InputStream in = URI.create( url ).toURL().openStream() )
		{
			return definitionFactory.apply( new String( in.readAllBytes(), StandardCharsets.UTF_8 ) );
		}
	}
}
