/*
 * Keeps the raw SDL text of a GraphQL service and parses it on demand into a graphql-java type
 * registry.
 */
package com.eviware.soapui.impl.graphql.support;

import com.eviware.soapui.impl.graphql.utils.GraphQLUtils;
import com.eviware.soapui.impl.support.definition.support.InvalidDefinitionException;

import graphql.schema.idl.TypeDefinitionRegistry;

public class GraphQLInterfaceDefinition
{
	private final String definition;

	public GraphQLInterfaceDefinition( String definition )
	{
		this.definition = definition;
	}

	public TypeDefinitionRegistry getGraphQLDefinition() throws InvalidDefinitionException
	{
		// Parses again on every call; GraphQLUtilsTest expects InvalidDefinitionException when the
		// text has no schema block.
		return GraphQLUtils.getGraphQLDefinition( definition );
	}
}
