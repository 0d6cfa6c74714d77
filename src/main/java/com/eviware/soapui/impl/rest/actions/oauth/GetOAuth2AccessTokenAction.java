/*
 * Swing action that requests an OAuth 2.0 token for one auth entry through a facade picked by the
 * entry and the token type. If the returned future is still pending, an indeterminate progress
 * dialog runs a worker over it. Invalid parameters and other failures are reported in error
 * dialogs. The dialog is built once in the constructor and reused on every invocation.
 */
package com.eviware.soapui.impl.rest.actions.oauth;

import com.eviware.soapui.impl.AuthRepository.AuthEntries;
import com.eviware.soapui.impl.AuthRepository.AuthEntryType;
import com.eviware.soapui.impl.rest.actions.oauth.worker.FutureWorker;
import com.eviware.soapui.support.MessageSupport;
import com.eviware.soapui.support.UISupport;
import com.eviware.soapui.support.components.ProgressDialog;
import com.eviware.soapui.support.editor.inspectors.auth.TokenType;
import com.smartbear.ready.core.Logging;

import java.awt.event.ActionEvent;
import java.util.concurrent.CompletableFuture;

import javax.swing.AbstractAction;
import javax.swing.Action;

import org.apache.oltu.oauth2.common.token.OAuthToken;

/**
 * Action for obtaining an access token for OAuth 2.0 authorization.
 */
public class GetOAuth2AccessTokenAction extends AbstractAction
{
	public static final String TOKEN_EXTRACTION_DIALOG_TITLE_KEY = "GetOAuth2AccessTokenAction.DialogTitle";
	public static final String TOKEN_EXTRACTION_DIALOG_LABEL_KEY = "GetOAuth2AccessTokenAction.DialogLabel";

	private static final MessageSupport messages = MessageSupport.getMessages( GetOAuth2AccessTokenAction.class );

	private final AuthEntries.OAuth20AuthEntry target;
	private final TokenType tokenType;
	/**
	 * Built once per action and reused for each actionPerformed call.
	 */
	private final ProgressDialog progressDialog;

	public GetOAuth2AccessTokenAction( AuthEntries.OAuth20AuthEntry target, String name )
	{
		// Without an explicit token type, an access token is requested.
		this( target, name, TokenType.ACCESS );
	}

	public GetOAuth2AccessTokenAction( AuthEntries.OAuth20AuthEntry target, String name, TokenType tokenType )
	{
		this.target = target;
		this.tokenType = tokenType;
		this.progressDialog = buildProgressDialog();
		putValue( Action.NAME, name );
		putValue( Action.SHORT_DESCRIPTION, messages.get( "GetOAuth2AccessTokenAction.Description" ) );
	}

	@Override
	public void actionPerformed( ActionEvent event )
	{
		try
		{
			// isModalMode() is passed as the facade's useAsynchronousExecution flag. If the future
			// is already complete, no progress dialog is shown.
			CompletableFuture<OAuthToken> tokenExtractionTask = getOAuthClientFacade().requestAccessToken( target, isModalMode() );
			if( !tokenExtractionTask.isDone() )
			{
				showProgressDialog( tokenExtractionTask );
			}
		}
		catch( InvalidOAuthParametersException e )
		{
			// The exception message is appended to the localized prefix, so the user sees which
			// parameter was invalid.
			UISupport.showErrorMessage(
				messages.get( "GetOAuth2AccessTokenAction.Error.InvalidParameters" ) + e.getMessage()
			);
		}
		catch( Exception e )
		{
			// Any other failure is logged with its cause, and the user gets only a generic
			// message.
			Logging.logError( e, messages.get( "GetOAuth2AccessTokenAction.Error.CommonError" ) );
			UISupport.showErrorMessage( messages.get( "GetOAuth2AccessTokenAction.Error.GUIMessage" ) );
		}
	}

	/**
	 * Protected so subclasses can supply a different facade.
	 */
	protected OAuth2ClientFacade getOAuthClientFacade()
	{
		return AuthEntryType.getOAuth2ClientFacade( target, tokenType );
	}

	protected boolean isModalMode()
	{
		// Returns true here; subclasses can override it to change the flag passed to
		// requestAccessToken.
		return true;
	}

	private ProgressDialog buildProgressDialog()
	{
		String title = messages.get( TOKEN_EXTRACTION_DIALOG_TITLE_KEY );
		String label = messages.get( TOKEN_EXTRACTION_DIALOG_LABEL_KEY );
		ProgressDialog dialog = new ProgressDialog( title, label, 1, "", true );
		// Indeterminate, because the request reports no step-by-step progress.
		dialog.setIndeterminate();
		return dialog;
	}

	private void showProgressDialog( CompletableFuture<OAuthToken> tokenExtractionTask )
	{
		// Failures of the future are routed to UISupport.showErrorMessage through the callback.
		FutureWorker<OAuthToken> tokenWorker = new FutureWorker<>( tokenExtractionTask, UISupport::showErrorMessage );
		progressDialog.run( tokenWorker );
	}

}
