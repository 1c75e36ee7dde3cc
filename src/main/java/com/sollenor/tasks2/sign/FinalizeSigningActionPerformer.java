/*
 * A SigningActionPerformer whose only override is the endpoint path, which it points at the
 * FinalizeSigning REST operation. Its constructor passes the context, listener, credentials and
 * signing data straight to the base class.
 */
package com.sollenor.tasks2.sign;

import android.content.Context;

import com.sollenor.tasks2.AsyncTaskResult;
import com.sollenor.tasks2.IAsyncTaskListener;
import com.sollenor.tasks2.sign.models.DlxSigningData;
import com.sollenor.tasks2.sign.models.DlxSigningResult;

import org.apache.http.auth.NTCredentials;

public class FinalizeSigningActionPerformer extends SigningActionPerformer
{
    public FinalizeSigningActionPerformer(final Context c, final IAsyncTaskListener<AsyncTaskResult<DlxSigningResult>> listener, final NTCredentials credentials, final DlxSigningData signingData) {
        super(c, listener, credentials, signingData);
    }

    @Override
    protected String ServerUrlEnd() {
        return "/webservices/RESTService.svc/FinalizeSigning";
    }
}
