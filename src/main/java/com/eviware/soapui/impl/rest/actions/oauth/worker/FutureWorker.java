/*
 * Bridges a CompletableFuture to Swing: doInBackground blocks a worker thread on the future, and
 * done() then runs on the event thread to cancel the future or report its failure.
 */
package com.eviware.soapui.impl.rest.actions.oauth.worker;

import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutionException;
import java.util.function.Consumer;

import javax.swing.SwingWorker;

/**
 * Waits off the event thread for a future to end. The message of its failure goes to the error
 * consumer; a cancelled worker cancels the future.
 */
public class FutureWorker<T> extends SwingWorker<T, Void>
{
	private final CompletableFuture<T> future;
	private final Consumer<String> errorConsumer;

	public FutureWorker( CompletableFuture<T> future, Consumer<String> errorConsumer )
	{
		this.future = future;
		this.errorConsumer = errorConsumer;
	}

	@Override
	protected T doInBackground() throws Exception
	{
		return future.get();
	}

	@Override
	protected void done()
	{
		if( isCancelled() )
		{
			// Completes the future with a CancellationException so that its result is dropped.
			future.cancel( true );
			return;
		}

		try
		{
			future.get();
		}
		catch( ExecutionException e )
		{
			// The future has already completed, so get() returns at once; the consumer gets the
			// failure's own message, not the wrapper's.
			errorConsumer.accept( e.getCause().getMessage() );
		}
		catch( InterruptedException e )
		{
			// Restores the interrupt flag instead of swallowing it.
			Thread.currentThread().interrupt();
		}
	}
}
