/*
 * Displays a modal progress dialog that lasts as long as one SwingWorker: run() starts the worker
 * and shows the dialog, and a listener hides the dialog once the worker is done. An optional
 * Cancel button cancels that same worker.
 */
package com.eviware.soapui.support.components;

import java.awt.BorderLayout;
import java.awt.Frame;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.SwingWorker;

/**
 * A modal dialog with a label and a progress bar, shown while a worker runs.
 */
public class ProgressDialog extends JDialog
{
	private final JProgressBar progressBar;
	private SwingWorker<?, ?> worker;

	public ProgressDialog( String title, String label, int length, String initialValue, boolean allowCancel )
	{
		// The cast picks the constructor that takes a Frame owner; the dialog is modal and has no
		// owner.
		super( ( Frame )null, title, true );
		progressBar = new JProgressBar( 0, length );
		// With string painting on, the bar shows this text instead of a percentage.
		progressBar.setString( initialValue );
		progressBar.setStringPainted( true );

		JPanel panel = new JPanel( new BorderLayout( 0, 8 ) );
		panel.setBorder( BorderFactory.createEmptyBorder( 10, 10, 10, 10 ) );
		panel.add( new JLabel( label ), BorderLayout.NORTH );
		panel.add( progressBar, BorderLayout.CENTER );
		if( allowCancel )
		{
			JButton cancelButton = new JButton( "Cancel" );
			// worker is set only in run(), which is also what shows the dialog, so the button
			// cannot be pressed before the worker exists.
			cancelButton.addActionListener( event -> worker.cancel( true ) );
			panel.add( cancelButton, BorderLayout.SOUTH );
		}
		setContentPane( panel );
		// The window's close button does nothing, so only the worker ending hides the dialog.
		setDefaultCloseOperation( DO_NOTHING_ON_CLOSE );
		pack();
		setLocationRelativeTo( null );
	}

	public void setIndeterminate()
	{
		progressBar.setIndeterminate( true );
	}

	/**
	 * Starts the worker and shows the dialog until the worker ends. Called on the event thread.
	 */
	public void run( SwingWorker<?, ?> worker )
	{
		this.worker = worker;
		// Added before execute() so the change to the done state is never missed. Property changes
		// are delivered on the event thread, so even a worker that ends before setVisible(true)
		// has its event handled inside the modal loop.
		worker.addPropertyChangeListener( event -> {
			if( worker.isDone() )
			{
				setVisible( false );
			}
		} );
		worker.execute();
		// Blocks here, since the dialog is modal, until the listener hides it.
		setVisible( true );
	}
}
