/*
 * Represents a GraphQL service of interface type "graphql" whose SDL text is fetched from a URL
 * through a DefinitionContext and wrapped in a GraphQLInterfaceDefinition.
 */
package com.eviware.soapui.impl.graphql;

import com.eviware.soapui.impl.graphql.support.GraphQLInterfaceDefinition;
import com.eviware.soapui.impl.support.DefinitionContext;
import com.eviware.soapui.model.iface.Interface;

/**
 * A GraphQL service whose definition (SDL) is read from a URL.
 */
public class GraphQLInterface implements Interface
{
	private final DefinitionContext<GraphQLInterfaceDefinition> definitionContext;

	public GraphQLInterface( String definitionUrl )
	{
		// Nothing is read here; the URL is opened only when getInterfaceDefinition() is called, so
		// an unreadable URL such as "file:unused" does no harm until then.
		definitionContext = new DefinitionContext<>( definitionUrl, GraphQLInterfaceDefinition::new );
	}

	@Override
	public String getInterfaceType()
	{
		return "graphql";
	}

	@Override
	public DefinitionContext<GraphQLInterfaceDefinition> getDefinitionContext()
	{
		return definitionContext;
	}
}
