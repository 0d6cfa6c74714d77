/*
 * Stand-in OAuth 2.0 authorization server: a token endpoint on the JDK's HTTP server, for trying
 * and testing the project's OAuth 2.0 client on this machine. It knows one client and keeps the
 * refresh tokens it issued in memory.
 *
 * Run: java stubs/TokenServer.java <port> <client-id> <client-secret>   (port 0 takes a free one)
 * It prints the token URL, then answers POST /token with a form body:
 * - grant_type=client_credentials with the client's ID and secret: a new access and refresh token;
 * - grant_type=refresh_token with the client's credentials and a refresh token it issued: a new
 *   access token;
 * - wrong client credentials: 401 invalid_client; unknown refresh token: 400 invalid_grant;
 *   any other grant: 400 unsupported_grant_type.
 */

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

public class TokenServer
{
	private static final Set<String> refreshTokens = ConcurrentHashMap.newKeySet();

	public static void main( String[] args ) throws IOException
	{
		String clientId = args[1];
		String clientSecret = args[2];
		HttpServer server = HttpServer.create( new InetSocketAddress( InetAddress.getLoopbackAddress(), Integer.parseInt( args[0] ) ), 0 );
		server.createContext( "/token", exchange -> {
			Map<String, String> form = parseForm( new String( exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8 ) );
			String grantType = form.getOrDefault( "grant_type", "" );
			if( !grantType.equals( "client_credentials" ) && !grantType.equals( "refresh_token" ) )
			{
				reply( exchange, 400, error( "unsupported_grant_type", "Grant type '" + grantType + "' is not supported" ) );
			}
			else if( !clientId.equals( form.get( "client_id" ) ) || !clientSecret.equals( form.get( "client_secret" ) ) )
			{
				// Client credentials are read only from the form body, so a client sending them in
				// an HTTP Basic Authorization header gets this 401, unlike OAuth 2.0 servers,
				// which must accept Basic.
				reply( exchange, 401, error( "invalid_client", "Client authentication failed" ) );
			}
			else if( grantType.equals( "refresh_token" ) && !refreshTokens.contains( form.get( "refresh_token" ) ) )
			{
				reply( exchange, 400, error( "invalid_grant", "Unknown refresh token" ) );
			}
			else
			{
				// Every success issues a refresh token, client_credentials included, unlike the
				// OAuth 2.0 standard, which advises against one for that grant.
				String refreshToken = UUID.randomUUID().toString();
				refreshTokens.add( refreshToken );
				reply( exchange, 200, String.format(
						"{\"access_token\":\"%s\",\"token_type\":\"Bearer\",\"expires_in\":3600,\"refresh_token\":\"%s\"}",
						UUID.randomUUID(), refreshToken ) );
			}
		} );
		server.start();
		System.out.println( "Token URL: http://localhost:" + server.getAddress().getPort() + "/token" );
	}

	private static Map<String, String> parseForm( String body )
	{
		Map<String, String> form = new HashMap<>();
		for( String pair : body.split( "&" ) )
		{
			String[] nameAndValue = pair.split( "=", 2 );
			if( nameAndValue.length == 2 )
			{
				form.put( URLDecoder.decode( nameAndValue[0], StandardCharsets.UTF_8 ), URLDecoder.decode( nameAndValue[1], StandardCharsets.UTF_8 ) );
			}
		}
		return form;
	}

	private static String error( String error, String description )
	{
		return String.format( "{\"error\":\"%s\",\"error_description\":\"%s\"}", error, description );
	}

	private static void reply( HttpExchange exchange, int status, String json ) throws IOException
	{
		byte[] body = json.getBytes( StandardCharsets.UTF_8 );
		exchange.getResponseHeaders().set( "Content-Type", "application/json" );
		exchange.sendResponseHeaders( status, body.length );
		try( OutputStream out = exchange.getResponseBody() )
		{
			out.write( body );
		}
	}
}
