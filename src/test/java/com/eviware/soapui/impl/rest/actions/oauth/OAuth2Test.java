/*
 * Tests the OAuth 2.0 facade directly and through GetOAuth2AccessTokenAction, against a token
 * endpoint run as a separate Java process for the whole class. The tests expect CLIENT_ID with
 * CLIENT_SECRET to be accepted and a wrong secret to give invalid_client, which drives the failure
 * cases. The action tests run on the Swing event thread and close the message dialogs that result
 * from the test thread.
 */
package com.eviware.soapui.impl.rest.actions.oauth;

import com.eviware.soapui.impl.AuthRepository.AuthEntries;
import com.eviware.soapui.impl.AuthRepository.AuthEntries.OAuth20AuthEntry.AccessTokenPosition;
import com.eviware.soapui.impl.AuthRepository.AuthEntryType;
import com.eviware.soapui.model.propertyexpansion.DefaultPropertyExpansionContext;
import com.eviware.soapui.support.components.ProgressDialog;
import com.eviware.soapui.support.editor.inspectors.auth.TokenType;
import com.smartbear.ready.core.Logging;

import java.awt.Window;
import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.StringWriter;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutionException;

import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

import org.apache.http.client.methods.HttpGet;
import org.apache.log4j.Logger;
import org.apache.log4j.SimpleLayout;
import org.apache.log4j.WriterAppender;
import org.apache.oltu.oauth2.common.token.OAuthToken;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.*;

/**
 * The OAuth 2.0 jobs against the stand-in token endpoint in stubs/, started on a free port.
 */
class OAuth2Test
{
	private static final String CLIENT_ID = "test-client";
	private static final String CLIENT_SECRET = "test-secret";

	private static Process tokenServer;
	private static String tokenUrl;

	/**
	 * getOAuth2ClientFacade reads neither argument, so null is fine.
	 */
	private final OAuth2ClientFacade facade = AuthEntryType.getOAuth2ClientFacade( null, TokenType.ACCESS );

	@BeforeAll
	static void startTokenServer() throws Exception
	{
		String java = Path.of( System.getProperty( "java.home" ), "bin", "java" ).toString();
		// The java launcher runs the single source file directly; port 0 lets the server pick a
		// free port, and the first line of the merged output must contain the URL from "http"
		// onwards.
		tokenServer = new ProcessBuilder( java, "stubs/TokenServer.java", "0", CLIENT_ID, CLIENT_SECRET ).redirectErrorStream( true ).start();
		String firstLine = new BufferedReader( new InputStreamReader( tokenServer.getInputStream() ) ).readLine();
		tokenUrl = firstLine.substring( firstLine.indexOf( "http" ) );
	}

	@AfterAll
	static void stopTokenServer()
	{
		tokenServer.destroy();
	}

	private static AuthEntries.OAuth20AuthEntry entry( String clientId, String clientSecret )
	{
		// No stored token, so every request goes to the server.
		AuthEntries.OAuth20AuthEntry entry = new AuthEntries.OAuth20AuthEntry();
		entry.setAccessTokenUri( tokenUrl );
		entry.setClientId( clientId );
		entry.setClientSecret( clientSecret );
		return entry;
	}

	private static boolean isShowing( Class<? extends Window> windowClass )
	{
		return Arrays.stream( Window.getWindows() ).anyMatch( window -> window.isShowing() && windowClass.isInstance( window ) );
	}

	/**
	 * Waits for a message dialog to show, and returns its message after closing it.
	 */
	private static String closeMessageDialog() throws Exception
	{
		// Polls 200 times at 50 ms intervals, about 10 seconds in all, for a showing JDialog whose
		// first content component is a JOptionPane.
		for( int attempt = 0; attempt < 200; attempt++ )
		{
			for( Window window : Window.getWindows() )
			{
				if( window.isShowing() && window instanceof JDialog
						&& ( ( JDialog )window ).getContentPane().getComponent( 0 ) instanceof JOptionPane )
				{
					Object message = ( ( JOptionPane )( ( JDialog )window ).getContentPane().getComponent( 0 ) ).getMessage();
					// Disposed on the event thread and waited for, so the next action finds no
					// leftover dialog.
					SwingUtilities.invokeAndWait( window::dispose );
					return String.valueOf( message );
				}
			}
			Thread.sleep( 50 );
		}
		// fail is generic and always throws, so returning it satisfies the String return type.
		return fail( "no message dialog showed" );
	}

	@Test
	void actionPutsTokenOnEntry() throws Exception
	{
		AuthEntries.OAuth20AuthEntry entry = entry( CLIENT_ID, CLIENT_SECRET );

		// The test expects that when invokeAndWait returns, the action and its modal progress
		// dialog have finished and the token is on the entry.
		SwingUtilities.invokeAndWait( () -> new GetOAuth2AccessTokenAction( entry, "Get" ).actionPerformed( null ) );

		// The server is expected to issue tokens of 36 hex digits and dashes.
		assertTrue( entry.getAccessToken().matches( "[0-9a-f-]{36}" ), entry.getAccessToken() );
		assertNotNull( entry.getRefreshToken() );
		assertFalse( isShowing( ProgressDialog.class ) );
	}

	@Test
	void actionShowsInvalidParameters() throws Exception
	{
		AuthEntries.OAuth20AuthEntry entry = entry( "", CLIENT_SECRET );

		// invokeLater rather than invokeAndWait, because the error dialog is modal and would block
		// the test thread that has to close it.
		SwingUtilities.invokeLater( () -> new GetOAuth2AccessTokenAction( entry, "Get" ).actionPerformed( null ) );

		assertEquals( "Invalid OAuth 2.0 parameters: Client ID is empty", closeMessageDialog() );
	}

	@Test
	void actionShowsServerErrorOfPendingRequest() throws Exception
	{
		AuthEntries.OAuth20AuthEntry entry = entry( CLIENT_ID, "wrong" );

		SwingUtilities.invokeLater( () -> new GetOAuth2AccessTokenAction( entry, "Get" ).actionPerformed( null ) );

		// The endpoint's error text is shown unchanged; the progress dialog then gets up to 5
		// seconds to hide, and no token may be stored.
		assertEquals( "invalid_client, Client authentication failed", closeMessageDialog() );
		for( int attempt = 0; attempt < 100 && isShowing( ProgressDialog.class ); attempt++ )
		{
			Thread.sleep( 50 );
		}
		assertFalse( isShowing( ProgressDialog.class ) );
		assertNull( entry.getAccessToken() );
	}

	@Test
	void actionLogsOtherFailures() throws Exception
	{
		StringWriter log = new StringWriter();
		Logger.getLogger( Logging.class ).addAppender( new WriterAppender( new SimpleLayout(), log ) );
		AuthEntries.OAuth20AuthEntry entry = entry( CLIENT_ID, "wrong" );

		// With isModalMode false, the action is expected to log the failure through Logging and
		// show a generic message instead of the server's text.
		SwingUtilities.invokeLater( () -> new GetOAuth2AccessTokenAction( entry, "Get" )
		{
			@Override
			protected boolean isModalMode()
			{
				return false;
			}
		}.actionPerformed( null ) );

		assertEquals( "Could not get the access token; see the log for details.", closeMessageDialog() );
		assertTrue( log.toString().contains( "Could not get the OAuth 2.0 access token" ), log.toString() );
		assertTrue( log.toString().contains( "invalid_client" ), log.toString() );
	}

	@Test
	void facadeReusesTokenUnlessAskedAnew() throws Exception
	{
		AuthEntries.OAuth20AuthEntry entry = entry( CLIENT_ID, CLIENT_SECRET );
		entry.setAccessToken( "existing" );

		// A stored token comes back in an already completed future, without contacting the server.
		CompletableFuture<OAuthToken> reused = facade.requestAccessToken( entry, false );
		assertTrue( reused.isDone() );
		assertEquals( "existing", reused.get().getAccessToken() );

		// A forced asynchronous request; the new tokens replace the stored token on the entry.
		OAuthToken token = facade.requestAccessToken( entry, true, true ).get();
		assertNotEquals( "existing", token.getAccessToken() );
		assertEquals( token.getAccessToken(), entry.getAccessToken() );
		assertEquals( token.getRefreshToken(), entry.getRefreshToken() );
	}

	@Test
	void facadeReportsFailures()
	{
		AuthEntries.OAuth20AuthEntry entry = entry( CLIENT_ID, "wrong" );
		// A synchronous failure is thrown by the call itself; an asynchronous one arrives through
		// get() with the same message.
		OAuth2Exception refused = assertThrows( OAuth2Exception.class, () -> facade.requestAccessToken( entry, false ) );
		assertEquals( "invalid_client, Client authentication failed", refused.getMessage() );

		ExecutionException failed = assertThrows( ExecutionException.class, () -> facade.requestAccessToken( entry, true ).get() );
		assertEquals( refused.getMessage(), failed.getCause().getMessage() );

		entry.setAccessTokenUri( "ftp://localhost/token" );
		// Parameter errors throw from the call even in asynchronous mode, because the checks run
		// before the request is scheduled; an ftp URL fails the scheme check.
		assertThrows( InvalidOAuthParametersException.class, () -> facade.requestAccessToken( entry, true ) );
		entry.setAccessTokenUri( "" );
		InvalidOAuthParametersException noUri = assertThrows( InvalidOAuthParametersException.class, () -> facade.requestAccessToken( entry, true ) );
		assertEquals( "Access Token URI is empty", noUri.getMessage() );
	}

	@Test
	void appliesTokenAsHeaderOrQuery()
	{
		DefaultPropertyExpansionContext context = new DefaultPropertyExpansionContext();
		context.setProperty( "token", "abc" );
		AuthEntries.OAuth20AuthEntry entry = entry( CLIENT_ID, CLIENT_SECRET );

		HttpGet headerRequest = new HttpGet( "http://localhost/resource" );
		// The unknown ${unknown} stays as written, while the known ${token} becomes abc.
		facade.applyAccessToken( context, entry, headerRequest, "${token}-${unknown}" );
		assertEquals( "Bearer abc-${unknown}", headerRequest.getFirstHeader( "Authorization" ).getValue() );

		entry.setAccessTokenPosition( AccessTokenPosition.QUERY );
		HttpGet queryRequest = new HttpGet( "http://localhost/resource?a=1" );
		facade.applyAccessToken( context, entry, queryRequest, "${token}" );
		// The existing a=1 parameter is kept and no Authorization header is added.
		assertEquals( "http://localhost/resource?a=1&access_token=abc", queryRequest.getURI().toString() );
		assertNull( queryRequest.getFirstHeader( "Authorization" ) );
	}

	@Test
	void refreshesToken() throws Exception
	{
		AuthEntries.OAuth20AuthEntry entry = entry( CLIENT_ID, CLIENT_SECRET );
		// A new entry has no refresh token, so refreshing fails before any request is sent.
		assertThrows( InvalidOAuthParametersException.class, () -> facade.refreshAccessToken( entry ) );

		OAuthToken token = facade.requestAccessToken( entry, false ).get();
		facade.refreshAccessToken( entry );
		// The server is expected to issue a new access token and a new refresh token on refresh.
		assertNotEquals( token.getAccessToken(), entry.getAccessToken() );
		assertNotEquals( token.getRefreshToken(), entry.getRefreshToken() );

		entry.setRefreshToken( "unknown" );
		OAuth2Exception refused = assertThrows( OAuth2Exception.class, () -> facade.refreshAccessToken( entry ) );
		// An unknown refresh token is refused with an invalid_grant error.
		assertTrue( refused.getMessage().startsWith( "invalid_grant" ), refused.getMessage() );
	}
}
