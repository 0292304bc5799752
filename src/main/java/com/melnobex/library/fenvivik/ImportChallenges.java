/*
 * Imports challenges from a file on external storage into the database, reading the format
 * ExportChallenges writes as well as an older plain one. A subclass supplies the screen text, the
 * result message and the Challenge object every record is read into. The import button checks that
 * the file is readable, then starts ImportTask with the overwrite choice. The task reads in the
 * background and publishes progress codes, and finishImport fills the bar or opens an error report
 * with the log, shows the count and closes the activity.
 */
package com.melnobex.library.fenvivik;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.melnobex.truthordarepg.R;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.Date;

import org.json.JSONObject;

//Abstract class - there are subclasses for ImportTruths and ImportDares
//The subclasses implement the abstract methods: setupViews, showResult, createChallenge
abstract public class ImportChallenges extends BaseActivity
{
	protected Button importButton;
	protected EditText fileNameInput;
	protected ProgressBar progressBar, activeProgressBar;
	protected TextView progressText;
	protected CheckBox overwriteCheckBox;
	protected ImageButton overwriteHelpButton;
	protected FenviVikApplication application; 
	protected String fileName;
	private ImportTask importTask;
	
	public TextView importText;

	abstract protected void setupViews();
	abstract protected void showResult(int numImported);
	abstract protected Challenge createChallenge();
	
	/** Called from the AsyncTask during updates */
	private void updateProgress(int progress)
	{
		if (activeProgressBar != null)
			activeProgressBar.setProgress(progress);
	}

	// status: 1 = done, 2 = failed
	private void finishImport(int status, int numberImported)
	{
		// Status 1 with any log entry, such as a skipped challenge, still opens the error report
		// rather than filling the bar.
		if (status == 1 && importTask.log.length() == 0) {
			progressBar.setProgress(100);
		}
		else {
			String message;
			if (status == 1)
				message = getResources().getString(R.string.errorImportSucceededWithErrors);
			else if (status == 2)
				message = getResources().getString(R.string.errorImportFailed);
			else 
				message = "Error";
			EmailError.launchErrorReport(new Exception(message), this, importTask.log.toString());
		}
		showResult(numberImported);
		
  		setResult(RESULT_OK, new Intent());
		finish();
	}
	
	private void resetProgressBar()
	{
		activeProgressBar = progressBar;
	}
	
	/**
	 * Needs a non-empty name, a readable storage root and an existing, readable regular file at
	 * root/name; a directory or a missing file gives false.
	 */
	private boolean isImportFileReadable()
	{
		if (fileName == null || fileName.length() == 0)  
			return false;
		File root = Environment.getExternalStorageDirectory();
		if (!root.canRead()) 
			return false;
		File file = new File(root, fileName); 
		if (!file.exists() || !file.isFile() || !file.canRead())
			return false;
		return true;
	}
    
    @Override
    public void onCreate(Bundle savedInstanceState) 
    {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
        setContentView(R.layout.importchallenges);
        application = (FenviVikApplication) getApplication();
    	fileNameInput = (EditText) findViewById(R.id.txtFileName);
    	overwriteCheckBox = (CheckBox) findViewById(R.id.chkOverwrite);
    	overwriteHelpButton = (ImageButton) findViewById(R.id.btnOverwriteHelp);
    	overwriteHelpButton.setOnClickListener(new View.OnClickListener(){
			public void onClick(View v) {
				// 2 = overwrite help dialog
				ImportChallenges.this.showDialog(2);
			}
    	});
    	progressText = (TextView) findViewById(R.id.txtProgressBar);
    	progressBar = (ProgressBar) findViewById(R.id.progressBarTruths);
    	final Button cancelButton = (Button) findViewById(R.id.btnCancel);
    	
		cancelButton.setOnClickListener(new View.OnClickListener(){
			public void onClick(View v){
				finish();
			}
		});
		
		importButton = (Button) findViewById(R.id.btnStartPopulate);
		importButton.setOnClickListener(new View.OnClickListener(){
			public void onClick(View v){
				fileName = fileNameInput.getText().toString();
				fileName = fileName.trim();
				// A failed check shows the errorImportFileNotThere text with * replaced by the
				// name and leaves the button enabled for another try.
				if (!isImportFileReadable()) {
					String message = getResources().getString(R.string.errorImportFileNotThere).replace("*", fileName);
  					application.showToast(ImportChallenges.this, message, Toast.LENGTH_LONG).show();
					return;
				}
				importButton.setEnabled(false);
				importTask = new ImportTask(
						ImportChallenges.this,
						application.database,
						fileName,
						overwriteCheckBox.isChecked());
				importTask.execute();
			}
		});
		
		importText = (TextView) findViewById(R.id.importTextView);
		setupViews();
		importButton.setEnabled(true);
	}
    

    // Called the first time showDialog() is called
    @Override
    public Dialog onCreateDialog(int id)
    {
    	Dialog dialog = null;
    	LayoutInflater inflater = LayoutInflater.from(this);
    	AlertDialog.Builder builder;

        // Only id 2 builds a dialog, a cancelable alert with the overwrite help text; any other id
        // returns null.
        switch(id) {
        case 2:
        	builder = new AlertDialog.Builder(this);
        	builder.setTitle(getResources().getString(R.string.dlgOverwriteHelpTitle));
        	builder.setMessage(R.string.txtOverwriteHelp);
        	builder.setCancelable(true);
        	dialog = builder.create();
        	break;
        }
        return dialog;
    }

   
    /**
     * Runs the file read and the database writes off the UI thread. total comes from the file
     * header and imported counts rows that were saved or inserted; the UI-thread callbacks read
     * both.
     */
    public class ImportTask extends AsyncTask<Void, Integer, Integer>
	{

		private ImportChallenges importer;
		private ChallengeDatabase database;
		private int status, total, imported;
		private StringBuilder log;
		private String fileName;
		private boolean overwrite;

		public ImportTask(ImportChallenges importer, ChallengeDatabase database, String fileName, boolean overwrite)
		{
			this.importer = importer;
			this.database = database;
			status = 0;
			log = new StringBuilder();
			this.fileName = fileName;
			this.overwrite = overwrite;
		}
		
		/** This is executed in background thread */
		@Override
		public Integer doInBackground(Void... voids)
		{
			try {
				// 1 = reset progress bar
				publishProgress(1);
		    	// One Challenge object from the subclass is reused for every record in the file.
		    	importFile(fileName, importer.createChallenge());
			}
			catch (Exception e)
			{
				log.append("\nError\nUnable to import.\nexception:" + e.getMessage());
				return new Integer(2);
			}
			// A file that cannot be opened or whose header cannot be read fails. Otherwise fewer than
			// half of the header's count is a failure, e.g. 4 of 10; a header of 0 or 1 can never fail.
			if (status == 2 || imported < total / 2)
				return new Integer(2);
			return new Integer(1);
		}

		/** This is called in the foreground thread after background task is complete */
		@Override
		public void onPostExecute(Integer result)
		{
			status = result.intValue();
			if (importer==null)
				return;
			importer.finishImport(status, imported);
		}

		/** This is executed in the foreground thread during the background update*/
		@Override
		public void onProgressUpdate(Integer... status)
		{
			if (importer==null)
				return;
			if (status[0] == 1)
				importer.resetProgressBar();
			else if (status[0] == 3) {
				// Progress is measured against the header's count, e.g. 5 imported of 20 gives 25.
				float progres = (float) imported / total;
		    	importer.updateProgress((int) (100.0f * progres));
			}		
		}
	    
		/*
		 * The first line is either a JSON object holding the number of challenges and the
		 * format version, or just the number of challenges, in which case version 1 is assumed.
		 */
	    private void importFile(String fileName, Challenge challenge)
	    {
			// Open file to read
			BufferedReader reader;
			try {
				File root = Environment.getExternalStorageDirectory();
				if (!root.canRead()) {
					log.append("\nError\nUnable to read from SD card.");
					status = 2;
					return;
				}
				File file = new File(root, fileName); 
				reader = new BufferedReader(new FileReader(file));
			}
			catch (IOException e) {
				log.append("\nError\nUnable to open file " + fileName);
				status = 2;
				return;
			}

			// Read first line (JSON object with version and num fields - or just the raw number)
			String line = "";
			try {
				// Whatever line comes back is parsed as the header; a read failure closes the file
				// and marks the run failed.
				line = ChallengeReader.readNonEmptyLine(reader, challenge);
			} catch (IOException e) {
	  			log.append("\nError\nUnable to read first line.\nexception:" + e.getMessage());
				ChallengeReader.closeReader(reader, log, fileName);
				status = 2;
	  			return;
			}
			
	  		// Parse the first line
	  		int version = 1;
	  		try {
	 			// A brace means a JSON header, so {"num": 12, "version": 5} gives 12 and 5;
	 			// otherwise the whole line must be an integer such as 12, and version stays 1. A
	 			// JSON header missing either key, or text like "12 items", fails the parse.
	 			if (line.contains("{")) {
	 				JSONObject obj = new JSONObject(line);
	 				total = obj.getInt(ExportChallenges.KEY_NUM);
	 				version = obj.getInt(ExportChallenges.KEY_VERSION);
	 			}
	 			else {
	 				total = Integer.parseInt(line);
	 			}
	  		}
	  		catch (Exception e) {
  				log.append("\nError\nUnable to parse numChallenges: " + line + "\n");
  				ChallengeReader.closeReader(reader, log, fileName);
				status = 2;
	  			return;
	  		}
	  		
			// Read each challenge until the reader reports a non-zero result
			int error = 0;
			// The loop ends on the first non-zero reader result. A skipped challenge uses
			// continue, which re-tests error while it is still 0, so reading goes on.
			while (error == 0)
			{
				// Called before each read since the same object holds every record.
				challenge.reset();
				// Version 1 files use the plain reader; any later version, including the 5 that
				// ExportChallenges writes, uses the JSON reader keyed on desc.
				if (version > 1)
		    		error = ChallengeReader.readJsonChallenge(reader, challenge, ExportChallenges.KEY_DESC, log);
				else
					error = ChallengeReader.readPlainChallenge(reader, challenge, log);
				if (error != 0)
					continue;
				// If the challenge has a description, save it to challenges table
	    		if (! challenge.description.equals(""))
	    		{
	    			Challenge found = null;
	    			challenge.isCustom = true;
	    			// With overwrite on, a match by parse id is tried first when one is present,
	    			// then a match by challenge id. The match's id, challengeId and parseId are
	    			// copied in so the save updates that row, stamped with the current time.
	    			if (overwrite)
	    			{
		    			if (!challenge.parseId.equals(""))
		    				found = database.findChallengeByParseId(challenge, challenge.parseId);
		    			if (found == null)
		    				found = database.findChallengeByChallengeId(challenge, challenge.challengeId);
		    			if (found != null) {
		    				challenge.id = found.id;
		    				challenge.challengeId = found.challengeId;
		    				challenge.parseId = found.parseId;
		    				challenge.lastModified = new Date();
		    			}
	    			}
	    			// No match, or overwrite off, makes a new challenge: with a current maximum of
	    			// 40 it gets challenge id 41, and its parse id is cleared.
	    			if (found == null) {
	    				challenge.challengeId = database.getMaxChallengeId(challenge) + 1;
	    				challenge.parseId = "";
	    			}
	    			
  					// A match is saved over the existing row, otherwise a new row is inserted.
  					// Only a true result counts toward imported and publishes progress; a false
  					// result adds no log entry.
  					if (found != null)
	    				found = database.saveChallenge(challenge) ? challenge : null;
	    			else
	    				found = database.insertChallenge(challenge) ? challenge : null;
  					if (found != null) {
						imported++;
						// 3 = one more item imported
						publishProgress(3);
					}
	    		}
	    		else {
					// An empty description is logged and skipped without counting, so enough of
					// these can push imported under half of total and fail the run.
					log.append("\nError\nSkipped import of challenge: " + challenge.toString());
					continue;
	    		}
			}
			
			// Close file
			ChallengeReader.closeReader(reader, log, fileName);
		}

	}
    
}
