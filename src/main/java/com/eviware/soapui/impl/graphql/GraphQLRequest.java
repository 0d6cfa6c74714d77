/*
 * Wraps one GraphQL operation as a request and exposes that operation's type string.
 */
package com.eviware.soapui.impl.graphql;

import com.eviware.soapui.model.iface.Request;

public class GraphQLRequest implements Request
{
	private final GraphQLOperation operation;

	public GraphQLRequest( GraphQLOperation operation )
	{
		this.operation = operation;
	}

	@Override
	public GraphQLOperation getOperation()
	{
		return operation;
	}

	/**
	 * The type of the request's operation.
	 */
	public String getType()
	{
		// A request built with a null operation throws NullPointerException here.
		return operation.getType();
	}
}
