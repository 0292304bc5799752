/*
 * Sets up the import screen for truths: the truth texts and default file name, a default
 * DefaultChallenge that every record is read into, and a result toast plus analytics event with
 * the imported count.
 */
package com.melnobex.library.fenvivik;

import android.widget.Toast;

import com.melnobex.truthordarepg.R;

import app.analytics.tracking.AnalyticsTracker;

public class ImportTruths extends ImportChallenges
{

	@Override
	protected void setupViews() {
    	importText.setText(getResources().getString(R.string.dlgImportTruths));
    	fileNameInput.setText(getResources().getString(R.string.mytruths));
    	progressText.setText(getResources().getString(R.string.txtProgressBarTruths));
	}

	@Override
	public void showResult(int numImported) {
    	// The * in the resource text is replaced by the count.
    	String message = getResources().getString(R.string.msgImportedTruths).replace("*", String.valueOf(numImported));
  		application.showToast(ImportTruths.this, message, Toast.LENGTH_SHORT).show();
  		AnalyticsTracker.getInstance().logEvent(this, "ImportedTruths", numImported);
	}
    

	@Override
	protected Challenge createChallenge() {
		return DefaultChallenge.createDefault();
	}

}
