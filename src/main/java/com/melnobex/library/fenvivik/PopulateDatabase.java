package com.melnobex.library.fenvivik;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.os.Handler;
import android.view.View;
import android.view.Window;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.melnobex.library.fenvivik.sync.SettingsStore;
import com.melnobex.truthordarepg.R;
import com.utils.goods.GoodsStore;
import com.utils.utils.AppUtils;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * Runs a fixed chain of background steps behind a dialog: optional diff, populate from assets,
 * merge diff, merge deactivated, merge players, grandfather goods, then finish. Each step's
 * onResult starts the next one. Every step returns 1 (success) or 2 (failure), and each start
 * method continues on both, so a failed step never stops the chain.
 */
public class PopulateDatabase {

	GrandfatherGoodsTask grandfatherTask;
	PopulateChallengesTask populateTask;
	ComputeModifiedDiffTask computeDiffTask;
	MergeDiffTask mergeDiffTask;
	MergeDeactivatedTask mergeDeactivatedTask;
	MergePlayersTask mergePlayersTask;

	private FenviVikApplication app;
	private Activity activity;
	private Resources resources;
	private Handler handler;
	private Dialog dialog;
	private TextView statusText;
	private ProgressBar truthsProgress;
	private ProgressBar daresProgress;
	private ProgressBar progressBar;
	private TextView startButton;
	private StringBuilder errorLog;

	private String language;
	private int version;
	private String[] truthFiles;
	private String[] dareFiles;
	private int numTruths;
	private int numDares;
	private boolean cancelable;

	private int phase;
	private boolean skipMerge;
	private HashMap<Integer, ArrayList<String>> truthsDiff;
	private HashMap<Integer, ArrayList<String>> daresDiff;

	PopulateStepTask currentTask;

	interface PopulateCallback {
		public void onPopulateDone(int status);
	}

	public PopulateDatabase(Activity activity, int version, int dbVersion) {
		this(activity, R.string.dlgPopulateDB, version, dbVersion, false);
	}

	public PopulateDatabase(Activity activity, int title, int version, int dbVersion, boolean cancelable) {
		this(activity, version, dbVersion,
				activity.getResources().getStringArray(R.array.truthFiles),
				activity.getResources().getStringArray(R.array.dareFiles),
				activity.getResources().getInteger(R.integer.numTruths),
				activity.getResources().getInteger(R.integer.numDares),
				activity.getResources().getString(title),
				activity.getResources().getString(R.string.language),
				cancelable);
	}
	
	public PopulateDatabase(Activity activity, int version, int dbVersion, String[] truthFiles,
                            String[] dareFiles, int numTruths, int numDares,
			String title, String language, boolean cancelable) {

		app = (FenviVikApplication) activity.getApplication();
		this.activity = activity;
		resources = activity.getResources();
		handler = new Handler();

		this.version = version;
		this.truthFiles = truthFiles;
		this.dareFiles = dareFiles;
		this.numTruths = numTruths;
		this.numDares = numDares;
		this.language = language;
		this.cancelable = cancelable;
		// Merge steps run only when upgrading from version 7 or later in a non-cancelable dialog.
		// A fresh install (version 0) or an older database goes straight to populating.
		this.skipMerge = version == 0 || version < 7 || cancelable;
		this.truthsDiff = new HashMap<Integer, ArrayList<String>>();
		this.daresDiff = new HashMap<Integer, ArrayList<String>>();
		this.errorLog = new StringBuilder();

		dialog = new Dialog(activity);
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(0));
		dialog.setContentView(R.layout.populatedb);
		dialog.setCancelable(cancelable);
		dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dlg) {
				if (PopulateDatabase.this.activity instanceof PopulateCallback) {
					((PopulateCallback) PopulateDatabase.this.activity).onPopulateDone(2);
				}
			}
		});
		statusText = (TextView) dialog.findViewById(R.id.txtStatus);
		truthsProgress = (ProgressBar) dialog.findViewById(R.id.progressBarTruths);
		daresProgress = (ProgressBar) dialog.findViewById(R.id.progressBarDares);
		startButton = (TextView) dialog.findViewById(R.id.btnStartPopulate);
		startButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				dialog.setCancelable(false);
				startButton.setEnabled(false);
				// When skipMerge is false, version is at least 7, so one of the two branches below
				// always runs.
				if (!skipMerge) {
					if (PopulateDatabase.this.version >= 11) {
						statusText.setText(resources.getString(R.string.statusComputeModified));
						computeDiffTask = new ComputeModifiedDiffTask(PopulateDatabase.this, app,
							PopulateDatabase.this.version, PopulateDatabase.this.cancelable, errorLog);
						computeDiffTask.execute();
						currentTask = computeDiffTask;
					}
					else if (PopulateDatabase.this.version >= 7
						&& PopulateDatabase.this.version <= 10) {
						// For versions 7 to 10, if ids cannot be assigned, the rows still carrying
						// a zero id are deleted instead.
						if (!PopulateDatabase.this.app.database.assignChallengeIds(DefaultChallenge.createDefault(),
								PopulateDatabase.this.version)) {
							PopulateDatabase.this.app.database.deleteZeroIdChallenges(DefaultChallenge.createDefault(),
									PopulateDatabase.this.version);
						}
						if (!PopulateDatabase.this.app.database.assignChallengeIds(DareChallenge.createDefault(),
								PopulateDatabase.this.version)) {
							PopulateDatabase.this.app.database.deleteZeroIdChallenges(DareChallenge.createDefault(),
								PopulateDatabase.this.version);
						}
						startPopulate(1, truthsDiff, daresDiff);
					}
				}
				else {
					startPopulate(1, truthsDiff, daresDiff);
				}
			}
		});

		dialog.show();

		// A PopulateStepTask handed over from the previous Activity instance is picked up here.
		// The start button stays disabled so a second chain cannot start beside it.
		Object restored = activity.getLastNonConfigurationInstance();
		if (restored != null && restored instanceof PopulateStepTask) {
			// A task survived a configuration change; reattach it to this instance.
			startButton.setEnabled(false);
			currentTask = (PopulateStepTask)restored;
			currentTask.attachOwner(this, activity.getApplicationContext(), this.app.database);
		}
		else {
			startButton.setEnabled(true);
		}
	}

	public void setProgress(int progress) {
		if (progressBar != null) {
			progressBar.setProgress(progress);
		}
	}

	/**
	 * Posted through the Handler created in the constructor, so the text is set on that thread
	 * whichever thread calls this.
	 */
	private void setStatus(final String text) {
		handler.post(new Runnable() {
			@Override
			public void run() {
				statusText.setText(text);
			}
		});
	}

	public void switchToTruthsProgress() {
		truthsProgress.setProgress(0);
		daresProgress.setProgress(0);
		progressBar = truthsProgress;
	}

	/**
	 * Switching to dares marks the truths bar full, because the truths phase always finishes
	 * before the dares phase begins.
	 */
	public void switchToDaresProgress() {
		truthsProgress.setProgress(100);
		daresProgress.setProgress(0);
		progressBar = daresProgress;
	}

	// Populates the default challenges from the asset files.
	public void startPopulate(final int status, HashMap<Integer, ArrayList<String>> truthsDiff,
			HashMap<Integer, ArrayList<String>> daresDiff) {
		this.truthsDiff = truthsDiff;
		this.daresDiff = daresDiff;
		// Only 1 and 2 continue. If one side of the diff failed, its map stays empty and populate
		// still runs.
		if (status == 1 || status == 2) {
			setStatus(resources.getString(R.string.statusPopulate));
			populateTask = new PopulateChallengesTask(this, this.app, this.version,
					this.truthFiles, this.dareFiles, this.numTruths, this.numDares,
					this.language, this.cancelable, this.errorLog);
			populateTask.execute();
			currentTask = populateTask;
		}
		computeDiffTask = null;
	}

	/**
	 * A challenge is restricted when its orientation is not in allowedOrientations. If the
	 * orientation is allowed and the app is not dirty, it is also restricted when dirtiness is 4
	 * or more. Example: allowed orientation, dirtiness 4, isAppDirty false gives restricted; the
	 * same with isAppDirty true does not.
	 */
	public static boolean isRestricted(FenviVikApplication app, Challenge challenge) {
		int[] allowed = app.getResources().getIntArray(R.array.allowedOrientations);
		boolean isRestricted = !AppUtils.helper.contains(allowed, challenge.orientation);

		if (!isRestricted && !app.isAppDirty) {
			isRestricted = challenge.dirtiness >= 4;
		}

		return isRestricted;
	}

	private class ComputeModifiedDiffTask extends PopulateStepTask {

		private HashMap<Integer,ArrayList<String>> truthsDiff;
		private HashMap<Integer,ArrayList<String>> daresDiff;

		public ComputeModifiedDiffTask(PopulateDatabase owner, FenviVikApplication app,
				int version, boolean skipLegacy, StringBuilder errorLog) {
			super(owner, app, version, skipLegacy, errorLog);
			this.truthsDiff = new HashMap<Integer,ArrayList<String>>();
			this.daresDiff = new HashMap<Integer,ArrayList<String>>();
		}

		@Override
		protected int runDaresPhase() {
			try {
				daresDiff = app.database.getChallengeTableMap(
						DareChallenge.createDefault(), version);
				return 1;
			}
			catch (Exception x) {
				errorLog.append("Unable to do ComputeModifiedDiffTask for dares");
				return 2;
			}
		}

		@Override
		protected int runTruthsPhase() {
			try {
				truthsDiff = app.database.getChallengeTableMap(
						DefaultChallenge.createDefault(), version);
				return 1;
			}
			catch (Exception x) {
				errorLog.append("Unable to do ComputeModifiedDiffTask for truths");
				return 2;
			}
		}

		@Override
		protected void onResult(int result) {
			owner.startPopulate(result, truthsDiff, daresDiff);
		}
	}



	/**
	 * Overrides doInBackground, so the two-phase flow of PopulateStepTask is bypassed and
	 * runTruthsPhase/runDaresPhase are never called.
	 */
	private class PopulateChallengesTask extends PopulateStepTask {

		private String[] truthFiles;
		private String[] dareFiles;
		private int numTruths;
		private int numDares;
		private String language;
		private int installedCount;

		public PopulateChallengesTask(PopulateDatabase owner, FenviVikApplication app,
				int version, String[] truthFiles, String[] dareFiles, int numTruths, int numDares,
				String language, boolean skipLegacy, StringBuilder errorLog) {
			super(owner, app, version, skipLegacy, errorLog);

			this.truthFiles = truthFiles;
			this.dareFiles = dareFiles;
			this.numTruths = numTruths;
			this.numDares = numDares;
			this.language = language;
		}

		/**
		 * Returns false only when the asset cannot be opened or wrapped. Rows that fail to insert
		 * are logged and it still returns true. The same challenge object is refilled for every
		 * row.
		 */
		private boolean populateFile(String filename, Challenge challenge) {
			InputStream instream;
			try {
				instream = app.getAssets().open(filename);
			} catch (Exception e) {
				errorLog.append("\nError\nUnable to open " + filename + ".\nexception:"
						+ e.getMessage());

				return false;
			}

			BufferedReader buff;
			try {
				// Decoding is fixed to UTF-8 rather than the platform default charset.
				buff = new BufferedReader(new InputStreamReader(instream, "UTF-8"), 64*1024);
			} catch (IOException e) {
				errorLog.append("\nError\nUnable to buffer " + filename + ".\nexception:"
						+ e.getMessage());

				try {
					instream.close();
				} catch (IOException e1) {
					errorLog.append("\nUnable to close " + filename);
				}

				return false;
			}

			int readStatus = 0;
			int batchRows = 0;

			// Rows go in transactions of up to 50: one begins on the first row of a batch and
			// commits at the 50th. Example: 120 rows commit at 50, 100, and the last 20 after the
			// loop.
			while (true) {
				readStatus = ChallengeReader.readKeyValueChallenge (
						buff, challenge, language, errorLog);

				// Any nonzero read status ends the file. Rows with an empty description are
				// skipped and do not count toward the batch.
				if (readStatus == 0) {
					if (!challenge.description.equals("")) {
						if (batchRows == 0) {
							app.database.beginTransaction2();
						}
						applyPackOverride(challenge);
						if (app.database.insertChallenge(challenge)) {
							this.installedCount++;
							// progress counts inserted rows only.
							this.progress++;
							this.publishProgress(3);
						}
						else {
							errorLog.append("\nError\nUnable to populate challenge to db: "
									+ challenge.toString());
						}
						batchRows++;
						if (batchRows >= 50) {
							app.database.commitTransaction();
							batchRows = 0;
						}
					}
				}
				else {
					break;
				}
			}

			// Commits the last partial batch, which would otherwise stay open.
			if (batchRows > 0) {
				app.database.commitTransaction();
			}

			ChallengeReader.closeReader(buff, errorLog, filename);

			return true;
		}

		/**
		 * Restricted challenges are still inserted, only moved into the pack_void pack.
		 */
		protected void applyPackOverride(Challenge challenge) {
			if (isRestricted(app, challenge)) {
				challenge.pack = "com.melnobex.fenvivik.pack_void";
			}
		}

		@Override
		protected Integer doInBackground(Void... params) {
			this.stage = 1;
			this.publishProgress(1);

			this.progress = 0;
			this.installedCount = 0;
			// Percentages are relative to the expected count from resources, not to the rows
			// actually read.
			this.maxProgress = numTruths;
			for (int i = 0; i < truthFiles.length; i++) {

				try {
					// Each file is guarded on its own, so an exception in one file does not stop
					// the rest.
					populateFile(truthFiles[i], DefaultChallenge.createDefault());
				} catch (Exception x) {
					errorLog.append("\nError\nUnable to install questions.\nexception:"
							+ x.getMessage());
				}
			}
			int installedTruths = this.installedCount;

			this.stage = 2;
			this.publishProgress(2);

			this.progress = 0;
			this.installedCount = 0;
			this.maxProgress = numDares;
			for (int i = 0; i < dareFiles.length; i++) {

				try {
					populateFile(dareFiles[i], DareChallenge.createDefault());
				} catch (Exception x) {
					errorLog.append("\nError\nUnable to install questions.\nexception:"
							+ x.getMessage());
				}
			}
			int installedDares = this.installedCount;

			// Succeeds when at least 90% of the expected rows of each kind went in. Example:
			// numTruths 500 needs 450 truths; 449 returns 2 and logs the counts.
			if (installedTruths >= numTruths * 0.9 && installedDares >= numDares * 0.9) {
				return 1;
			}

			errorLog.append(String.format("Not all challenges installed. Truths: %s/%s. Dares: %s/%s",
					installedTruths, numTruths, installedDares, numDares));
			return 2;
		}

		@Override
		protected int runTruthsPhase() {
			return 1;
		}

		@Override
		protected int runDaresPhase() {
			return 1;
		}

		@Override
		protected void onResult(int result) {
			owner.onPopulateResult(result);
		}
	}

	private class MergeDiffTask extends PopulateStepTask {

		private HashMap<Integer,ArrayList<String>> truthsDiff;
		private HashMap<Integer,ArrayList<String>> daresDiff;

		public MergeDiffTask(PopulateDatabase owner, FenviVikApplication app,
				int version, HashMap<Integer, ArrayList<String>> truthsDiff,
				HashMap<Integer, ArrayList<String>> daresDiff, boolean skipLegacy,
				StringBuilder errorLog) {
			super(owner, app, version, skipLegacy, errorLog);
			this.truthsDiff = truthsDiff;
			this.daresDiff = daresDiff;
		}

		@Override
		protected int runDaresPhase() {
			try {
				return this.app.database.mergeCustomChallenges(
						DareChallenge.createDefault(), this.version, daresDiff) ? 1 : 2;
			}
			catch (Exception x) {
				errorLog.append("Unable to merge dares diff");
				return 2;
			}
		}

		@Override
		protected int runTruthsPhase() {
			try {
				return this.app.database.mergeCustomChallenges(
						DefaultChallenge.createDefault(), this.version, truthsDiff) ? 1 : 2;
			}
			catch (Exception x) {
				errorLog.append("Unable to merge truths diff");
				return 2;
			}
		}

		@Override
		protected void onResult(int result) {
			owner.startMergeDeactivated(result);
		}
	}

	public void onPopulateResult(int status) {
		// phase keeps the populate result for the return code in onPopulateFinished. On failure
		// (2) the diff merge is skipped and the chain goes straight to the deactivated step.
		phase = status;
		if (status == 1) {
			this.truthsProgress.setProgress(100);
			this.daresProgress.setProgress(100);

			if (!skipMerge) {
				setStatus(resources.getString(R.string.statusMergeDiff));
				mergeDiffTask = new MergeDiffTask(this, this.app,
						this.version, this.truthsDiff, this.daresDiff,
						this.cancelable, errorLog);
				mergeDiffTask.execute();
				currentTask = mergeDiffTask;
			}
			else {
				startMergeDeactivated(1);
			}
		}
		else if (status == 2) {
			startMergeDeactivated(1);
		}
		populateTask = null;
	}

	private class MergeDeactivatedTask extends PopulateStepTask {

		public MergeDeactivatedTask(PopulateDatabase owner, FenviVikApplication app,
				int version, boolean skipLegacy, StringBuilder errorLog) {
			super(owner, app, version, skipLegacy, errorLog);
		}

		@Override
		protected int runDaresPhase() {
			try {
				return this.app.database.deactivateChallenges(
						DareChallenge.createDefault(), this.version) ? 1 : 2;
			}
			catch (Exception x) {
				errorLog.append("Unable to merge deactivated dares");
				return 2;
			}
		}

		@Override
		protected int runTruthsPhase() {
			try {
				return this.app.database.deactivateChallenges(
						DefaultChallenge.createDefault(), this.version) ? 1 : 2;
			}
			catch (Exception x) {
				errorLog.append("Unable to merge deactivated truths");
				return 2;
			}
		}

		protected void onResult(int result) {
			owner.startMergePlayers(result);
		}
	}

	public void startMergeDeactivated(int status) {
		if (status == 1 || status == 2) {
			// Only upgrades from versions 7 to 10 with isAppDirty set and isAppGay unset run this
			// step. All others go on to the players step.
			if (this.version >= 7 && this.version <= 10 && app.isAppDirty && !app.isAppGay) {
				setStatus(resources.getString(R.string.statusMergeDeactivated));
				mergeDeactivatedTask = new MergeDeactivatedTask(this, this.app,
						this.version, this.cancelable, errorLog);
				mergeDeactivatedTask.execute();
				currentTask = mergeDeactivatedTask;
			}
			else {
				startMergePlayers(1);
			}
		}
		mergeDiffTask = null;
	}

	private class MergePlayersTask extends PopulateStepTask {

		public MergePlayersTask(PopulateDatabase owner, FenviVikApplication app, int version,
				boolean skipLegacy, StringBuilder errorLog) {
			super(owner, app, version, skipLegacy, errorLog);
		}

		protected int runTruthsPhase() {
			boolean success = true;

			try {
				if (this.version >= 12) {
					success = success && this.app.database.mergePlayersTable(this.version);
				}
				else if (this.version > 0 && this.version <= 11) {
					// For versions 1 to 11, players come from the SAVED_NAMES preferences, one
					// entry per name with a gender string as value. A value equal to strFemale
					// maps to TYPE_BOTH, anything else to TYPE_TRUTH. A non-String value throws
					// and is caught below as a failure.
					SharedPreferences prefs = app.getSharedPreferences("SAVED_NAMES", 0);
					Map<String, ?> names = prefs.getAll();

					for (String name : names.keySet()) {
						int gender = ((String)names.get(name)).equals(
								app.getResources().getString(R.string.strFemale)) ?
								Question.TYPE_BOTH :
								Question.TYPE_TRUTH;

						Question player = new Question(name, gender);
						// Because of the && short-circuit, after the first failed insert the
						// remaining names are not inserted.
						success = success && app.database.insertPlayer(player);
					}
				}
				else if (this.version == 0) {
					Question player1 = new Question(
						app.getResources().getString(R.string.defaultPlayer1Male),
						Question.TYPE_TRUTH);
					Question player2 = new Question(
						app.getResources().getString(R.string.defaultPlayer2Female),
						Question.TYPE_BOTH);

					// player2 is inserted first; if that fails, player1 is not inserted.
					success = app.database.insertPlayer(player2) && app.database.insertPlayer(player1);
				}
			}
			catch (Exception x) {
				errorLog.append("Unable to merge players");
				return 2;
			}

			try {
				if (this.version >= 13) {
					success = this.app.database.mergePartnersTable(this.version) && success;
				}
				else {
					// Below version 13, every player is linked to every other player. Example:
					// with A, B and C, A gets B and C as partners.
					HashMap<String, Question> players = app.database.loadPlayers();

					for (Question player : players.values()) {
						// Each player gets its own list, so players never share one partners list.
						ArrayList<Question> partners = new ArrayList<Question>(players.values());
						partners.remove(player);
						player.partners = partners;
					}

					app.database.savePlayers(players.values());
				}
			}
			catch (Exception x) {
				errorLog.append("Unable to merge players");
				return 2;
			}

			return success ? 1 : 2;
		}

		protected int runDaresPhase() {
			return 1;
		}

		protected void onResult(int result) {
			owner.startGrandfathering(result);
		}
	}

	public void startMergePlayers(int status) {
		if (status == 1 || status == 2) {
			// The players and goods steps run only for non-cancelable dialogs.
			if (!this.cancelable) {
				setStatus(resources.getString(R.string.statusMergePlayers));
				this.mergePlayersTask = new MergePlayersTask(this, this.app,
						this.version, this.cancelable, errorLog);
				this.mergePlayersTask.execute();
				currentTask = mergePlayersTask;
			}
			else {
				startGrandfathering(1);
			}
		}
		mergeDeactivatedTask = null;
	}

	private class GrandfatherGoodsTask extends PopulateStepTask {

		public GrandfatherGoodsTask(PopulateDatabase owner, FenviVikApplication app, int version,
				boolean skipLegacy, StringBuilder errorLog) {
			super(owner, app, version, skipLegacy, errorLog);
		}

		@Override
		protected int runDaresPhase() {
			// Pro users get the ad-removal good marked as purchased if it is not already.
			if (this.app.isAppPro && !GoodsStore.instance.isPurchased("com.melnobex.fenvivik.turn_off_ads")) {
				GoodsStore.instance.markPurchased("com.melnobex.fenvivik.turn_off_ads");
			}
			return 1;
		}

		@Override
		protected int runTruthsPhase() {

			// The thresholds stack. An upgrade from version 16 gets the _19, _20, _21 and _22
			// lists, an upgrade from version 10 gets all six, and version 0 gets none. skipLegacy
			// is always false here, since this task is only created when cancelable is false.
			if (this.version > 0 && this.version <= 14 && !this.skipLegacy) {
				for (String goodsId : this.app.getResources()
			                .getStringArray(R.array.virtualGoodsGrandfathered_14)) {

					GoodsStore.instance.markPurchased(goodsId);
				}
			}

			if (this.version > 0 && this.version <= 15 && !this.skipLegacy) {
				for (String goodsId : this.app.getResources()
						.getStringArray(R.array.virtualGoodsGrandfathered_15)) {

					GoodsStore.instance.markPurchased(goodsId);
				}
			}

			if (this.version > 0 && this.version <= 19 && !this.skipLegacy) {
				for (String goodsId : this.app.getResources()
						.getStringArray(R.array.virtualGoodsGrandfathered_19)) {

					GoodsStore.instance.markPurchased(goodsId);
				}
			}

			if (this.version > 0 && this.version <= 20 && !this.skipLegacy) {
				for (String goodsId : this.app.getResources()
						.getStringArray(R.array.virtualGoodsGrandfathered_20)) {

					GoodsStore.instance.markPurchased(goodsId);
				}
			}

			if (this.version > 0 && this.version <= 21 && !this.skipLegacy) {
				for (String goodsId : this.app.getResources()
						.getStringArray(R.array.virtualGoodsGrandfathered_21)) {

					GoodsStore.instance.markPurchased(goodsId);
				}
			}

			if (this.version > 0 && this.version <= 22 && !this.skipLegacy) {
				for (String goodsId : this.app.getResources()
						.getStringArray(R.array.virtualGoodsGrandfathered_22)) {
					GoodsStore.instance.markPurchased(goodsId);
				}
			}

			return 1;
		}

		@Override
		protected void onResult(int result) {
			owner.onGrandfatherFinished(result);
		}
	}

	public void onGrandfatherFinished(int result) {
		if (result == 1 || result == 2) {
			onPopulateFinished();
		}
		grandfatherTask = null;
	}

	public void startGrandfathering(int status) {
		if (status == 1 || status == 2) {
			if (!this.cancelable) {
				// Grant virtual goods owned through older versions of the app.
				setStatus(resources.getString(R.string.statusGrandfatheringGoods));
				this.grandfatherTask = new GrandfatherGoodsTask(this, this.app,
						this.version, cancelable, errorLog);
				this.grandfatherTask.execute();
				currentTask = grandfatherTask;
			}
			else {
				onGrandfatherFinished(1);
			}
		}

		mergePlayersTask = null;
	}

	/**
	 * Return codes to the activity: 0 clean; 1 populated, but errorLog has an entry from any step
	 * or the database reports errors; 3 populate below 90%. A cancel reports 2. The database is
	 * marked populated in every case, including phase 2.
	 */
	private void onPopulateFinished() {
		setStatus(resources.getString(R.string.statusComplete));
		dialog.dismiss();

		SettingsStore.getInstance().markDbPopulated();

		if (activity instanceof PopulateCallback) {
			int returnCode = 0;
			if (phase == 1) {
				returnCode = errorLog.length() != 0 || this.app.database.hasErrors() ? 1 : 0;
			}
			else if (phase == 2) {
				returnCode = 3;
			}
			((PopulateCallback)activity).onPopulateDone(returnCode);
		}

		currentTask = null;
	}

	public String getErrorLog() {
		return "\nPopulateDB Error Log:\n" + errorLog
				+ "\nDB Log:\n"
				+ (this.app.database != null && this.app.database.hasErrors() ?
						this.app.database.getLog() : "");
	}


	/**
	 * Base for each step. It runs the truths phase, then the dares phase, on a background thread,
	 * and reports 1 only when both return 1, else 2. result stays 0 until onPostExecute, which
	 * lets attachOwner tell a running task from a finished one.
	 */
	private abstract class PopulateStepTask extends AsyncTask<Void,Integer,Integer> {

		protected PopulateDatabase owner;
		protected FenviVikApplication app;
		protected int stage;
		protected int progress = 0;
		protected int maxProgress = 1;
		protected int version;
		protected boolean skipLegacy;
		private int result;
		protected StringBuilder errorLog;

		public PopulateStepTask(PopulateDatabase owner, FenviVikApplication app,
				int version, boolean skipLegacy, StringBuilder errorLog) {
			this.owner = owner;
			this.app = app;
			this.version = version;
			this.skipLegacy = skipLegacy;
			this.result = 0;
			this.errorLog = errorLog;
		}

		protected abstract int runTruthsPhase();
		protected abstract int runDaresPhase();
		protected abstract void onResult(int result);

		@Override
		protected Integer doInBackground(Void... params) {

			int truthsResult = 0;
			int daresResult = 0;
			int returnCode = 0;

			stage = 1;
			publishProgress(1);

			progress = 0;
			truthsResult = runTruthsPhase();
			progress++;
			publishProgress(3);

			stage = 2;
			publishProgress(2);

			progress = 0;
			daresResult = runDaresPhase();
			progress++;
			publishProgress(3);

			returnCode = truthsResult == 1 && daresResult == 1 ? 1 : 2;

			return new Integer(returnCode);
		}

		@Override
		protected void onPostExecute(Integer result) {
			this.result = result;

			// With no owner, the result stays in result and is delivered when attachOwner is
			// called.
			if (owner != null) {
				onResult(result);
			}
		}

		@Override
		protected void onProgressUpdate(Integer... values) {

			if (owner == null) {
				return;
			}

			switch (values[0]) {
				case 1:
					owner.switchToTruthsProgress();
					break;

				case 2:
					owner.switchToDaresProgress();
					break;

				case 3:
					// With the default maxProgress of 1, each phase jumps from 0 to 100. Populate
					// sets its own maxProgress for per-row progress.
					owner.setProgress((int)((progress / (float)maxProgress) * 100));
					break;
			}
		}

		public void attachOwner(PopulateDatabase newOwner, Context context, ChallengeDatabase dbHelper) {
			this.owner = newOwner;

			// A running task republishes its stage so the new dialog shows the right bar. A
			// finished task replays its stored result so the chain continues.
			if (this.result == 0) {
				// Still in progress
				this.publishProgress(this.stage);
			}
			else {
				onResult(this.result);
			}
		}
	}
}
