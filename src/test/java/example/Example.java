/*
 * Prints formatted GraphQL samples for a named query and mutation from a schema file, then, given
 * token arguments, fetches an OAuth 2.0 access token and shows it applied to an HTTP request. Both
 * samples share one GraphQLInterface, and the token is read back from the same entry the action
 * was given.
 */
package example;

import com.eviware.soapui.config.GraphQLOperationGroupEnumConfig;
import com.eviware.soapui.impl.AuthRepository.AuthEntries;
import com.eviware.soapui.impl.AuthRepository.AuthEntryType;
import com.eviware.soapui.impl.graphql.GraphQLInterface;
import com.eviware.soapui.impl.graphql.GraphQLOperation;
import com.eviware.soapui.impl.graphql.GraphQLRequest;
import com.eviware.soapui.impl.graphql.utils.GraphQLQueryExampleBuilder;
import com.eviware.soapui.impl.graphql.utils.GraphQLUtils;
import com.eviware.soapui.impl.rest.actions.oauth.GetOAuth2AccessTokenAction;
import com.eviware.soapui.model.propertyexpansion.DefaultPropertyExpansionContext;
import com.eviware.soapui.support.editor.inspectors.auth.TokenType;

import graphql.schema.idl.TypeDefinitionRegistry;

import java.nio.file.Path;

import javax.swing.SwingUtilities;

import org.apache.http.client.methods.HttpGet;

/**
 * The README's example: args are an SDL file, a query name and a mutation name, then optionally
 * a token URL, client ID and client secret.
 */
public class Example
{
	public static void main( String[] args ) throws Exception
	{
		// Path.toUri makes the path absolute, so a relative schema path resolves against the
		// working directory.
		GraphQLInterface service = new GraphQLInterface( Path.of( args[0] ).toUri().toString() );
		printSample( new GraphQLRequest( new GraphQLOperation( service, GraphQLOperationGroupEnumConfig.QUERY.toString() ) ), args[1] );
		printSample( new GraphQLRequest( new GraphQLOperation( service, GraphQLOperationGroupEnumConfig.MUTATION.toString() ) ), args[2] );

		// A fourth argument needs the fifth and sixth as well; with only four or five, the reads
		// below fail.
		if( args.length > 3 )
		{
			AuthEntries.OAuth20AuthEntry entry = new AuthEntries.OAuth20AuthEntry();
			entry.setAccessTokenUri( args[3] );
			entry.setClientId( args[4] );
			entry.setClientSecret( args[5] );
			// invokeAndWait runs the action on the Swing event thread and blocks until it returns,
			// so the next line sees what it stored on the entry.
			SwingUtilities.invokeAndWait( () -> new GetOAuth2AccessTokenAction( entry, "Get Access Token" ).actionPerformed( null ) );
			System.out.println( "Access token on the entry: " + entry.getAccessToken() );

			HttpGet request = new HttpGet( "http://localhost/resource" );
			AuthEntryType.getOAuth2ClientFacade( entry, TokenType.ACCESS )
					.applyAccessToken( new DefaultPropertyExpansionContext(), entry, request, entry.getAccessToken() );
			System.out.println( request.getFirstHeader( "Authorization" ) );
		}
		// Ends the JVM even when the Swing work has left its event thread running.
		System.exit( 0 );
	}

	private static void printSample( GraphQLRequest request, String operationName )
	{
		TypeDefinitionRegistry registry = GraphQLUtils.getTypeDefinitionRegistry( request );
		// A request that is neither a query nor a mutation prints nothing.
		if( GraphQLUtils.isQuery( request ) )
		{
			System.out.println( GraphQLQueryExampleBuilder.buildFormattedQuerySample( registry, operationName ) );
		}
		else if( GraphQLUtils.isMutation( request ) )
		{
			System.out.println( GraphQLQueryExampleBuilder.buildFormattedMutationSample( registry, operationName ) );
		}
	}
}
