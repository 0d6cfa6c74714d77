/*
 * Shows a modal error dialog with no parent window and blocks until it is closed.
 */
package com.eviware.soapui.support;

import javax.swing.JOptionPane;

public class UISupport
{
	private UISupport()
	{
	}

	public static void showErrorMessage( String message )
	{
		JOptionPane.showMessageDialog( null, message, "Error", JOptionPane.ERROR_MESSAGE );
	}
}
