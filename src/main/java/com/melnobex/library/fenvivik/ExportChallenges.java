/*
 * Exports the user's own challenges to a file on external storage as a JSON header line followed
 * by one JSON object per challenge. A subclass supplies the query, the screen text and the result
 * message. The export button checks the file name and storage, then starts ExportTask, which
 * writes in the background and sends progress codes to the UI thread. On completion finishExport
 * either fills the bar or opens an error report with the task's log, then shows the count and
 * closes the activity.
 */
package com.melnobex.library.fenvivik;

import android.content.Intent;
import android.database.Cursor;
import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.melnobex.truthordarepg.R;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStreamWriter;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONObject;

//Abstract class - there are subclasses for ExportTruths and ExportDares
//The subclasses implement the abstract methods: setupViews, showResult, queryChallenges
abstract public class ExportChallenges extends BaseActivity
{
	protected Button exportButton;
	protected EditText fileNameInput;
	protected ProgressBar progressBar, activeProgressBar;
	protected TextView progressText;
	protected TextView exportText;
	protected FenviVikApplication application; 
	protected String fileName;
	/**
	 * Written into every header; ImportChallenges reads the header keys from here and treats any
	 * version above 1 as JSON challenge records.
	 */
	public static int CURRENT_VERSION = 5;
	public static String KEY_VERSION = "version",
			KEY_DESC = "desc",
			KEY_DIRTY = "dirty",
			KEY_MIN_PLAYERS = "minPlayers",
			KEY_GENDER = "gender", 
			KEY_NUM = "num",
			KEY_CHALLENGE_ID = "challenge_id",
			KEY_ORIENTATION = "orientation",
			KEY_PACK = "pack",
			KEY_PARSE_ID = "parse_id",
			KEY_IS_ACTIVE = "is_active";
	private ExportTask exportTask;
	
	abstract protected void setupViews();
	abstract protected void showResult(int numExported);
	abstract protected Cursor queryChallenges();
	
	/** Called from the AsyncTask during updates */
	private void updateProgress(int progress)
	{
		if (activeProgressBar != null)
			activeProgressBar.setProgress(progress);
	}

	// status: 1 = done, 2 = failed
	private void finishExport(int status, int numberExported)
	{
		// A clean run needs both status 1 and an empty log; a skipped challenge leaves status 1
		// but still opens the error report with the errorExportSucceededWithErrors text.
		if (status == 1 && exportTask.log.length() == 0) {
			progressBar.setProgress(100);
		}
		else {
			String message;
			if (status == 1)
				message = getResources().getString(R.string.errorExportSucceededWithErrors);
			else if (status == 2)
				message = getResources().getString(R.string.errorExportFailed);
			else 
				message = "Error";
			EmailError.launchErrorReport(new Exception(message), this, exportTask.log.toString());
		}
		// Runs on every outcome, so a failed export still reports its count, possibly 0, before
		// the activity closes.
		showResult(numberExported);
		
  		setResult(RESULT_OK, new Intent());
		finish();
	}
	
	private void resetProgressBar()
	{
		activeProgressBar = progressBar;
	}
    
    @Override
    public void onCreate(Bundle savedInstanceState) 
    {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
        setContentView(R.layout.exportchallenges);
        application = (FenviVikApplication) getApplication();
    	fileNameInput = (EditText) findViewById(R.id.txtFileName);
    	progressText = (TextView) findViewById(R.id.txtProgressBar);
    	progressBar = (ProgressBar) findViewById(R.id.progressBarTruths);
    	exportButton = (Button) findViewById(R.id.btnStartPopulate);
    	
		final Button cancelButton = (Button) findViewById(R.id.btnCancel);
		cancelButton.setOnClickListener(new View.OnClickListener(){
			public void onClick(View v){
				finish();
			}
		});

		exportButton.setOnClickListener(new View.OnClickListener(){
			public void onClick(View v){
				
				fileName = fileNameInput.getText().toString();
				fileName = fileName.trim();
				// Rejects an empty name or any character outside letters, digits, dot and
				// underscore, so "my dares.txt" fails on the space while "my_dares.txt" passes.
				Pattern p = Pattern.compile("[^a-zA-Z0-9._]");
				Matcher m = p.matcher(fileName);
				if (fileName.length() == 0 || m.find()) {
  					application.showToast(
  							ExportChallenges.this,
  							getResources().getString(R.string.errorMustBeAlphanumeric),
  							Toast.LENGTH_SHORT).show();
					return;
				}
				if (!Environment.getExternalStorageDirectory().canWrite()) {
					application.showToast(
							ExportChallenges.this,
							getResources().getString(R.string.errorExternalStorageUnmounted),
							Toast.LENGTH_SHORT).show();
					return;
				}
				// Disabled so a second tap cannot start another task while this one runs;
				// finishExport then closes the activity.
				exportButton.setEnabled(false);
				exportTask = new ExportTask(ExportChallenges.this, application.database, fileName);
				exportTask.execute();
			}
		});
		
		exportText = (TextView) findViewById(R.id.exportTextView);
		setupViews();
		exportButton.setEnabled(true);
    }
    
    
	/**
	 * Runs the query and the file write off the UI thread. The background work fills in status,
	 * total, exported and log, and onProgressUpdate, onPostExecute and finishExport read them on
	 * the UI thread.
	 */
	public class ExportTask extends AsyncTask<Void, Integer, Integer>
	{

		protected ExportChallenges exporter;
		protected ChallengeDatabase database;
		/**
		 * Set to 2 by writeChallenges when the file cannot be opened or its header cannot be
		 * written; onPostExecute later replaces it with the final result.
		 */
		protected int status;
		protected int total, exported;
		protected StringBuilder log;
		protected String fileName;
		protected Cursor challengeCursor;

		public ExportTask(ExportChallenges exporter, ChallengeDatabase database, String fileName)
		{
			this.exporter = exporter;
			this.database = database;
			status = 0;
			log = new StringBuilder();
			this.fileName = fileName;
		}
		
		/** This is executed in background thread */
		@Override
		public Integer doInBackground(Void... voids)
		{
			try {
				// 1 = reset progress bar
				publishProgress(1);
		    	challengeCursor = exporter.queryChallenges();
		    	total = challengeCursor.getCount();
		    	// With no rows nothing is written and no file is created, and the run returns 1
		    	// with 0 exported because 0 is not less than 0 / 2.
		    	if (total > 0)
		    		writeChallenges(challengeCursor, fileName);
		    	challengeCursor.close();				
			}
			catch (Exception e)
			{
				log.append("\nError\nUnable to export.\nexception:" + e.getMessage());
				return new Integer(2);
			}
			// A file that cannot be opened or take its header fails. Otherwise fewer than half
			// written counts as failed. With 10 rows, 4 exported fails and 5 succeeds; integer
			// division makes 3 of 7 enough.
			if (status == 2 || exported < total / 2)
				return new Integer(2);
			return new Integer(1);
		}

		/** This is called in the foreground thread after background task is complete */
		@Override
		public void onPostExecute(Integer result)
		{
			status = result.intValue();
			if (exporter==null)
				return;
			exporter.finishExport(status, exported);
		}

		/** This is executed in the foreground thread during the background update*/
		@Override
		public void onProgressUpdate(Integer... status)
		{
			if (exporter==null)
				return;
			if (status[0] == 1)
				exporter.resetProgressBar();
			else if (status[0] == 3) {
				// Percentage of rows written, e.g. 3 of 12 gives 0.25 and a bar value of 25. Code
				// 3 is only published after a row is written, which only happens when total is at
				// least 1.
				float progres = (float) exported / total;
		    	exporter.updateProgress((int) (100.0f * progres));
			}		
		}
		
	    private void writeChallenges(Cursor cursor, String fileName)
	    {
			// Open file to write
			BufferedWriter writer;
			FileOutputStream fileOut;
			try {
				File root = Environment.getExternalStorageDirectory();
				if (!root.canWrite()) {
					log.append("\nError\nUnable to write to SD card.");
					status = 2;
					return;
				}
				File file = new File(root, fileName); 
				fileOut = new FileOutputStream(file);
			    writer = new BufferedWriter(new OutputStreamWriter(fileOut));
			}
			catch (Exception e) {
				log.append("\nError\nUnable to open file " + fileName);
				status = 2;
				return;
			}
			exported = 0;
	  		// Write number of challenges and format version as first line
	  		try {
	 			JSONObject obj = new JSONObject();
	 			// The header holds the query's row count, not the number later written, so skipped
	 			// rows still count toward num.
	 			obj.put(KEY_NUM, total);
	 			obj.put(KEY_VERSION, CURRENT_VERSION);
		    	writer.write(obj.toString());
		    	writer.newLine();
	  		}
	  		catch (Exception e) {
	  			log.append("\nError\nUnable to write number of challenges.\nexception: " + e.getMessage());
	  			closeWriter(writer, fileOut, fileName);
	  			status = 2;
	  			return;
	  		}
			// Read each challenge and write to file
    		Challenge challenge;
	     	// The do-while reads the first row without a check, which relies on doInBackground
	     	// calling this only when total is above 0.
	     	cursor.moveToFirst();
	     	do {
				challenge = database.readChallenge(cursor);
				// Write the challenge as JSON object
				try {
					JSONObject obj = challenge.toJson();
					if (obj != null) {
						// toString(1) indents with one space, so each challenge spans several
						// lines in the file.
						writer.write(obj.toString(1));
						writer.newLine();
						exported++;
						// 3 = one more item written
						publishProgress(3);
					}
				} catch (Exception e) {
					// A row that throws is logged and skipped and the loop goes on, so the run can
					// still end with status 1 and a non-empty log.
					log.append("\nError\nSkipped challenge " + challenge.toString() + "\nexception: " + e.getMessage());
				}
			} while (cursor.moveToNext());
			
			// Close file
	    	closeWriter(writer, fileOut, fileName);
		}

		private boolean closeWriter(BufferedWriter writer, FileOutputStream fileOut, String fileName)
		{
			try {
				// Flushes buffered text and syncs the file descriptor to storage before closing.
				// On any failure the raw stream is closed on its own so the descriptor is
				// released, and false is returned.
				writer.flush();
				fileOut.getFD().sync();
				writer.close();
				return true;
			}
			catch (Exception e) {
	  			log.append("\nError\nUnable to close " + fileName + ".\nexception: " + e.getMessage());
				try { fileOut.close(); } catch (Exception ignored) { }
				return false;
			}
		}
	}

}
