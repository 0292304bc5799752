package com.melnobex.library.fenvivik;

import android.content.Intent;
import android.content.res.Resources;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.melnobex.truthordarepg.R;

public class RepopulateDB extends BaseActivity implements PopulateDatabase.PopulateCallback
{
	/**
	 * Returns null when there is no database helper or when both built-in sets are close enough to
	 * complete. Otherwise returns an intent that carries the counts for the message.
	 */
	public static Intent createRepopulateIntent(FenviVikApplication application) {
		ChallengeDatabase db = application.database;
		if (db == null) return null;

		DefaultChallenge defaultObj = DefaultChallenge.createDefault();
		int numTruths = db.countBuiltInChallenges(defaultObj);
		DareChallenge dareObj = DareChallenge.createDefault();
		int numDares = application.database.countBuiltInChallenges(dareObj);
		int expectedNumTruths = application.getResources().getInteger(R.integer.numTruths);
		int expectedNumDares = application.getResources().getInteger(R.integer.numDares);

		// If missing more than 10%
		if (expectedNumTruths - numTruths > expectedNumTruths*0.1 || expectedNumDares - numDares > expectedNumDares*0.1) {
			// Example: with 500 expected truths, 49 missing stays below 50.0, but 51 missing
			// reaches here.
			Intent repopulate = new Intent(application, RepopulateDB.class);
			repopulate.putExtra("expectedNumTruths", expectedNumTruths);
			repopulate.putExtra("expectedNumDares", expectedNumDares);
			repopulate.putExtra("numTruths", numTruths);
			repopulate.putExtra("numDares", numDares);
			return repopulate;
		}
		return null;
	}
	
	private Resources resources;
	private FenviVikApplication app2;
	
	private Button repopulateButton, cancelButton;
	private TextView messageView;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
	    super.onCreate(savedInstanceState);

	    this.requestWindowFeature(Window.FEATURE_NO_TITLE);
	    this.getWindow().setBackgroundDrawable(new ColorDrawable(0)); //set transparent background
    	setContentView(R.layout.repopulatedb);

    	app2 = (FenviVikApplication)getApplication();
    	resources = this.getResources();
    	repopulateButton = (Button)findViewById(R.id.btnRepopulateDB);    	
    	repopulateButton.setOnClickListener(repopulateClickListener);
	    cancelButton = (Button)findViewById(R.id.btnCancel);
    	cancelButton.setOnClickListener(cancelClickListener);
    	
    	Intent intent = this.getIntent();
    	// -1 is what appears in the message if the screen was started without these extras.
    	int expectedNumTruths = intent.getIntExtra("expectedNumTruths", -1);
    	int expectedNumDares = intent.getIntExtra("expectedNumDares", -1);
    	int numTruths = intent.getIntExtra("numTruths", -1);
    	int numDares = intent.getIntExtra("numDares", -1);

    	// The template uses *1 and *2 for the counts found and *3 and *4 for the counts expected.
    	String msg = resources.getString(R.string.errorBuiltInMissing).replace("*1", String.valueOf(numTruths)).replace("*2", String.valueOf(numDares));
    	msg = msg.replace("*3", String.valueOf(expectedNumTruths)).replace("*4", String.valueOf(expectedNumDares));
    	messageView = (TextView)findViewById(R.id.txtMsg);
    	messageView.setText(msg);
	}

	private View.OnClickListener repopulateClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			// && stops after the first failure, so dares are not cleared when clearing truths
			// fails. If only the dare clear fails, the truths table is already empty.
			if (app2.database.clearTable(DefaultChallenge.createDefault()) && app2.database.clearTable(DareChallenge.createDefault())) {
				new PopulateDatabase(RepopulateDB.this, R.string.btnRepopulateReinstall, 24, 24, true);
				// Both buttons stay off until onPopulateDone finishes the activity, so a second
				// populate cannot start.
				repopulateButton.setEnabled(false);
				cancelButton.setEnabled(false);			
			} else {
				Toast t = app2.showToastResource(RepopulateDB.this, R.string.errorCantClear, Toast.LENGTH_SHORT);
				t.show();
			}
		}
	};

	private View.OnClickListener cancelClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			finish();
		}
	};

	@Override
	public void onPopulateDone(int errorCode) {
		// 0 means done, 1 means done with errors (reported), 3 means populate failed (still
		// RESULT_OK) and 2 means cancelled. Any other code leaves this screen open.
		switch (errorCode) {
			case 3:
				Toast t = app2.showToastResource(this, R.string.errorCantPopulate, Toast.LENGTH_LONG);
				t.show();
				this.setResult(RESULT_OK);
				this.finish();
				break;
			case 1:
				EmailError.reportError(new Exception("Repopulate complete with errors"), this);
				this.setResult(RESULT_OK);
				this.finish();
				break;
			case 0:
				this.setResult(RESULT_OK);
				this.finish();
				break;
			case 2:
				this.setResult(RESULT_CANCELED);
				this.finish();
				break;
		}
	}
}
