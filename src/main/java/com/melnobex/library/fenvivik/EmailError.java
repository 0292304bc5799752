package com.melnobex.library.fenvivik;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;

import com.melnobex.truthordarepg.R;
import com.utils.utils.AppUtils;

import app.analytics.tracking.AnalyticsTracker;

/**
 * Dialog-styled activity that offers to email an error report. Its content comes from the
 * "message", "stacktrace" and "log" extras that launchErrorReport sets.
 */
public class EmailError extends FragmentActivity
{
	private Button cancelButton;
	private Button okButton;
	private TextView messageText;
	String errorMessage;
	String stackTrace;
	String logText;
	
	/**
	 * Show error dialog with Send or Cancel buttons
	 */
	public static void reportError(Exception e, Activity activity)
	{
		FenviVikApplication app = (FenviVikApplication) activity.getApplication();
		String logText = null;
		// The sync log is attached only when the helper reports errors. With no helper, a fixed
		// message is sent as the log instead.
		if (app.database != null) {
			if (app.database.hasErrors()) 
				logText = app.database.getLog();
		}
		else 
			logText = "\n" + app.getResources().getString(R.string.errorNoDBAdapter);
		launchErrorReport(e, activity, logText);
	}
	
	
	public static void launchErrorReport(Exception e, Activity activity, String log)
	{
		StringBuffer stack = new StringBuffer();
		if (e.getStackTrace() != null) {
			StackTraceElement[] element = e.getStackTrace();
			// Keeps at most the first five frames so the mailed body stays short.
			for (int i = 0; i<element.length && i<5; i++)
				stack.append("\n" + element[i].toString());
		}
		Intent errorReportActivity = new Intent(activity, EmailError.class);
		errorReportActivity.putExtra("message", e.getMessage());
		errorReportActivity.putExtra("stacktrace", stack.toString());
		errorReportActivity.putExtra("log", log);
		// Lets Android drop this report from the task when the task is reset, so relaunching the
		// app does not reopen it.
		errorReportActivity.addFlags(Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);
		activity.startActivity(errorReportActivity);
	}
	
	

    /** Called when the activity is first created. */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must come before setContentView, because Android requires window features to be
        // requested first.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
        setContentView(R.layout.emailerror);
        FenviVikApplication app = (FenviVikApplication) getApplication();
    	messageText = (TextView) findViewById(R.id.txtErrorMsg);
    	cancelButton = (Button) findViewById(R.id.btnCancel);
    	okButton = (Button) findViewById(R.id.btnOK);
	    Intent intent = getIntent();
	    errorMessage = intent.getStringExtra("message");
	    stackTrace = intent.getStringExtra("stacktrace");
	    logText = intent.getStringExtra("log");
	    messageText.setText(getResources().getString(R.string.dlgEmailErrorPermission));
    	okButton.setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View v)
			{
				// Null extras become empty text, and the "Logged errors" header appears only when
				// a log was passed.
				String msg = String.format("%s\nApp version: %s\n%s\n\n%s",
						errorMessage == null ? "" : errorMessage,
						AppUtils.helper.getAppVersion(EmailError.this),
						stackTrace == null ? "" : stackTrace,
						logText == null ? "" : "Logged errors:\n" + logText);
				AppUtils.helper.sendEmail(EmailError.this, 
						new String[] { getString(R.string.emailTo) },
						getString(R.string.emailSubject),
						msg);
				finish();
			}
		});
    	cancelButton.setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View v)
			{
				finish();
			}
		});
    }
    
    public void onDestroy()
    {
    	super.onDestroy();
    }

    public void onResume() {
      super.onResume();
      AnalyticsTracker.getInstance().trackActivityResume(this);
    }
}
