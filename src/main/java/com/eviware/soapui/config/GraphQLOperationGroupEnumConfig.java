/*
 * Maps each GraphQL operation group type to its lowercase keyword, which toString() returns in
 * place of the constant name.
 */
package com.eviware.soapui.config;

/**
 * Operation types of a GraphQL operation group; toString() gives the GraphQL keyword.
 */
public enum GraphQLOperationGroupEnumConfig
{
	QUERY( "query" ),
	MUTATION( "mutation" );

	private final String keyword;

	GraphQLOperationGroupEnumConfig( String keyword )
	{
		this.keyword = keyword;
	}

	@Override
	public String toString()
	{
		return keyword;
	}
}
