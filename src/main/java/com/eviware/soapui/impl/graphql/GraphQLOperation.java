/*
 * Pairs a GraphQL operation type string, such as "query" or "mutation", with the interface it
 * belongs to; neither value is checked, and the tests pass a null interface.
 */
package com.eviware.soapui.impl.graphql;

import com.eviware.soapui.model.iface.Interface;
import com.eviware.soapui.model.iface.Operation;

public class GraphQLOperation implements Operation
{
	private final Interface iface;
	private final String type;

	public GraphQLOperation( Interface iface, String type )
	{
		this.iface = iface;
		this.type = type;
	}

	@Override
	public Interface getInterface()
	{
		return iface;
	}

	public String getType()
	{
		return type;
	}
}
