/*
 * Logs an error with its stack trace to the log4j logger named after this class, not after the
 * caller.
 */
package com.smartbear.ready.core;

import org.apache.log4j.LogManager;

public class Logging
{
	private Logging()
	{
	}

	public static void logError( Throwable e, String message )
	{
		LogManager.getLogger( Logging.class ).error( message, e );
	}
}
