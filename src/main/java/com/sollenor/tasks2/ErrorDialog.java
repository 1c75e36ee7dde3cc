/*
 * AlertDialog builder for showing an exception. The constructor inflates the layout and sets a
 * generic title and text. ShowError puts in the exception's message and wires a details button
 * that swaps in a short stack trace. It then shows the dialog and wires the cancel button to close
 * it.
 */
package com.sollenor.tasks2;

import android.app.AlertDialog;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

public class ErrorDialog extends AlertDialog.Builder
{
	/**
	 * Caps the details at the first five stack frames.
	 */
	final private int MAX_STACK_TRACE_DEPTH = 5;
	private TextView mErrorText;
	private Button mBtnDetails;
	private Button mBtnCancel;
	private Context mContext; 

	public ErrorDialog(Context context, LayoutInflater inflater)
	{
		super(context);
		
		mContext = context;
		LinearLayout dialogLayout = (LinearLayout) inflater.inflate(R.layout.error_dialog, null);
		setView(dialogLayout);
		
		mBtnDetails = (Button) dialogLayout.findViewById(R.id.btnShowError);
		mBtnCancel = (Button) dialogLayout.findViewById(R.id.btnCancel);
		mErrorText = (TextView) dialogLayout.findViewById(R.id.txtError);
		mErrorText.setText(mContext.getText(R.string.error_text));
		setTitle(mContext.getString(R.string.error_title));
	}

	public void ShowError(Exception ex)
	{	
		String msg = ex.getLocalizedMessage();

		// A null message keeps the generic error text set in the constructor.
		if (msg != null)
		{
			mErrorText.setText(msg);
		}
		
		if (mBtnDetails != null)
		{
			// The text is built before showing, so the click only swaps it in; the button then
			// hides because the details have replaced the message.
			final String traceText = BuildErrorDetails(ex); 			
			mBtnDetails.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					mErrorText.setText(traceText);
					mBtnDetails.setVisibility(View.GONE);
				}
			});
		}

		// show() creates and displays the dialog; the cancel listener is attached afterwards
		// because it needs this instance.
		final AlertDialog dialog = show();

        if (mBtnCancel != null)
        {
			mBtnCancel.setOnClickListener(new View.OnClickListener() 
	        {
				@Override
				public void onClick(View v)
				{
					if (dialog != null)
					{
						dialog.cancel();						
					}
				}
			});
        }
	}

	private String BuildErrorDetails(Exception ex)
	{
		StringBuilder sb = new StringBuilder(); 
		sb.append(mContext.getString(R.string.error_details) + ":\n");
		String msg = ex.getLocalizedMessage();
		if (msg == null)
		{
			msg = "";
		}
		sb.append(msg + "\n");
		
		StackTraceElement[] stackTrace = ex.getStackTrace();
		
		for (int i = 0; i < stackTrace.length && i < MAX_STACK_TRACE_DEPTH; i++)
		{
			StackTraceElement element = stackTrace[i];
			// The frame's file name is used, cut at its last dot, so TaskList.java prints as
			// TaskList; a null file name is appended as null.
			String className = element.getFileName();
			if (className != null && className.contains("."))
			{
				className = className.substring(0, className.lastIndexOf("."));				
			}
			sb.append(className);
			sb.append(".");
			sb.append(element.getMethodName());
			sb.append(":");
			sb.append(element.getLineNumber());
			sb.append('\n');
		}
		
		return sb.toString();
	}
}
