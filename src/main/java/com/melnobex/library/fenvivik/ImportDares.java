/*
 * Sets up the import screen for dares: the dare texts and default file name, a default
 * DareChallenge that every record is read into, and a result toast plus analytics event with the
 * imported count.
 */
package com.melnobex.library.fenvivik;

import android.widget.Toast;

import com.melnobex.truthordarepg.R;

import app.analytics.tracking.AnalyticsTracker;

public class ImportDares extends ImportChallenges
{

	@Override
	protected void setupViews() {
    	importText.setText(getResources().getString(R.string.dlgImportDares));
    	fileNameInput.setText(getResources().getString(R.string.mydares));
    	progressText.setText(getResources().getString(R.string.txtProgressBarDares));
	}

	@Override
	public void showResult(int numImported) {
    	// The * in the resource text is replaced by the count.
    	String message = getResources().getString(R.string.msgImportedDares).replace("*", String.valueOf(numImported));
  		application.showToast(ImportDares.this, message, Toast.LENGTH_SHORT).show();
  		AnalyticsTracker.getInstance().logEvent(this, "ImportedDares", numImported);
	}
    

	@Override
	protected Challenge createChallenge() {
		return DareChallenge.createDefault();
	}

}
