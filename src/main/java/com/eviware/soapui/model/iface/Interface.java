/*
 * Minimal interface contract: a type string and the context that loads the definition.
 */
package com.eviware.soapui.model.iface;

import com.eviware.soapui.impl.support.DefinitionContext;

public interface Interface
{
	String getInterfaceType();

	DefinitionContext<?> getDefinitionContext();
}
