/*
 * Sets up the export screen for dares: the dare texts and default file name, a query that passes a
 * default DareChallenge to queryUserChallenges, and a result toast plus analytics event with the
 * exported count.
 */
package com.melnobex.library.fenvivik;

import android.database.Cursor;
import android.widget.Toast;

import com.melnobex.truthordarepg.R;

import app.analytics.tracking.AnalyticsTracker;

public class ExportDares extends ExportChallenges
{

	@Override
	protected void setupViews() {
		exportText.setText(getResources().getString(R.string.dlgExportDares));
    	fileNameInput.setText(getResources().getString(R.string.mydares));
    	progressText.setText(getResources().getString(R.string.txtProgressBarDares));
	}

	@Override
	protected void showResult(int numExported) {
    	// The * in the resource text is replaced by the count, so 7 exported puts 7 where the *
    	// was.
    	String message = getResources().getString(R.string.msgExportedDares).replace("*", String.valueOf(numExported));
  		application.showToast(
  				ExportDares.this,
  				message,
  				Toast.LENGTH_SHORT).show();
  		AnalyticsTracker.getInstance().logEvent(this, "ExportedDares", numExported);
	}

	@Override
	protected Cursor queryChallenges() {
    	return application.database.queryUserChallenges(DareChallenge.createDefault());
	}

}
