/*
 * An ActionPerformer that differs only in the endpoint path it returns from ServerUrlEnd, which
 * points the request at the DelegateResolution service.
 */
package com.sollenor.tasks2;

import android.content.Context;

import com.sollenor.tasks2.Wrappers.DlxObject;

import org.apache.http.auth.NTCredentials;

public class DelegateResolutionActionPerformer extends ActionPerformer {

	public DelegateResolutionActionPerformer(DlxObject dlxObject, ActionDispatcher.ActionType actionType, Context context, NTCredentials credentials, IAsyncTaskListener<AsyncTaskResult<DlxObject>> listener, String inProgressMessage) {
		super(dlxObject, actionType, context, credentials, listener, inProgressMessage);
	}

	@Override
	protected String ServerUrlEnd()
	{
		return "/WebServices/RESTService.svc/DelegateResolution";
	}
}
