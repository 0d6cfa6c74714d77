/*
 * Holds the operation type string, such as "query", of an operation group.
 */
package com.eviware.soapui.impl.graphql;

public class GraphQLOperationGroup
{
	private final String type;

	public GraphQLOperationGroup( String type )
	{
		this.type = type;
	}

	public String getType()
	{
		return type;
	}
}
