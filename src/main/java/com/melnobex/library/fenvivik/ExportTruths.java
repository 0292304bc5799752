/*
 * Sets up the export screen for truths: the truth texts and default file name, a query that passes
 * a default DefaultChallenge to queryUserChallenges, and a result toast plus analytics event with
 * the exported count.
 */
package com.melnobex.library.fenvivik;

import android.database.Cursor;
import android.widget.Toast;

import com.melnobex.truthordarepg.R;

import app.analytics.tracking.AnalyticsTracker;

public class ExportTruths extends ExportChallenges
{

	@Override
	protected void setupViews() {
    	fileNameInput.setText(getResources().getString(R.string.mytruths));
    	exportText.setText(getResources().getString(R.string.dlgExportTruths));
    	progressText.setText(getResources().getString(R.string.txtProgressBarTruths));
	}

	@Override
	protected void showResult(int numExported) {
	  	// The * in the resource text is replaced by the count, so 7 exported puts 7 where the *
	  	// was.
	  	String message = getResources().getString(R.string.msgExportedTruths).replace("*", String.valueOf(numExported));
	  	application.showToast(
	  			ExportTruths.this,
	  			message,
	  			Toast.LENGTH_SHORT).show();
	  	AnalyticsTracker.getInstance().logEvent(this, "ExportedTruths", numExported);
	}

	@Override
	protected Cursor queryChallenges() {
    	return application.database.queryUserChallenges(DefaultChallenge.createDefault());
	}

}
