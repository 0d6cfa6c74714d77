/*
 * Minimal request contract: each request targets one operation.
 */
package com.eviware.soapui.model.iface;

public interface Request
{
	Operation getOperation();
}
