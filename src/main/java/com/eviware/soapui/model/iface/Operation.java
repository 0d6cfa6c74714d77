/*
 * Minimal operation contract: each operation belongs to an interface.
 */
package com.eviware.soapui.model.iface;

public interface Operation
{
	Interface getInterface();
}
