/*
 * Lists the user's truths or dares in a list fragment, with two tabs that switch between them and
 * buttons that open the add, filter, import, export and drawer screens for results. Results that
 * change challenges refresh the list and set result 16 on this activity; a filters result saves
 * the filter settings and reloads the list's cursors. The options menu starts a manual challenge
 * sync, whose progress dialog syncListener updates and dismisses. challengeType decides which tab
 * is shown and which edit, import or export activity is launched.
 */
package com.melnobex.library.fenvivik;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.Toast;

import androidx.fragment.app.FragmentTransaction;

import app.analytics.tracking.AnalyticsTracker;

import com.melnobex.library.fenvivik.sync.ChallengeSync;
import com.melnobex.library.fenvivik.sync.ParseSynchronizer;
import com.melnobex.library.fenvivik.sync.SettingsStore;
import com.melnobex.library.fenvivik.sync.SyncCoordinator;
import com.melnobex.library.fenvivik.sync.SyncListener;
import com.melnobex.truthordarepg.R;

public class ViewChallenges extends BaseActivity {
	protected ImageView				addChallengeButton;
	protected ImageView				filtersButton;
	protected ImageView				importButton;
	protected ImageView				exportButton;
	protected ImageView				drawerButton;
	protected Button				truthTab;
	protected Button				dareTab;
	protected ProgressDialog		syncDialog;
	private ViewChallengesListFragment	listFragment;
	/**
	 * Only its runtime class is checked: DefaultChallenge means truths, anything else means dares.
	 * Every onCreate sets it back to truths.
	 */
	private Challenge				challengeType;

	private ResultListener changeListener = new ResultListener() {
		@Override
		public void onResult(int requestCode, Bundle data) {
			// Request code 1 from the list fragment means a custom challenge changed.
			if (requestCode == 1)
				setChallengesChanged();
		}
	};
	
	/**
	 * States 6 and 7 are the only ones that dismiss syncDialog; every other state rewrites its
	 * message. The dialog created in onOptionsItemSelected must therefore exist before the first
	 * callback.
	 */
	private SyncListener syncListener = new SyncListener() {
		@Override
		public void onStateChanged(ParseSynchronizer sync, int state) {
			if (!(sync instanceof ChallengeSync))
				return;
			
			switch (state) {
				// Sync completed
				case 6:
					syncDialog.dismiss();
					app.showToastResource(ViewChallenges.this, R.string.msgSyncDone, Toast.LENGTH_SHORT).show();
					// The list is refreshed only on success; a failed sync leaves it as it was.
					refreshList();
					AnalyticsTracker.getInstance().track(ViewChallenges.this, "SyncChallengesManuallyCompleted");
					break;
				// Sync failed
				case 7:
					syncDialog.dismiss();
					app.showToastResource(ViewChallenges.this, R.string.msgSyncFailed, Toast.LENGTH_LONG).show();
					AnalyticsTracker.getInstance().track(ViewChallenges.this, "SyncChallengesManuallyFailed");
					break;
				default:
					syncDialog.setMessage(getResources().getString(R.string.msgSyncing));
					break;
			}
		}
	};

	/**
	 * Switches the fragment's content and gives the selected tab its _gl background.
	 */
	private void updateTabs() {
		if (challengeType instanceof DefaultChallenge) {
			listFragment.showTruths();
			truthTab.setBackgroundResource(R.drawable.tab_truth_gl);
			dareTab.setBackgroundResource(R.drawable.tab_dares);
		} else {
			listFragment.showDares();
			truthTab.setBackgroundResource(R.drawable.tab_truth);
			dareTab.setBackgroundResource(R.drawable.tab_dares_gl);
		}
	}
	
	/**
	 * Result 16 is set after imports, added challenges and fragment edits, and this class never
	 * clears it.
	 */
	private void setChallengesChanged() {
		setResult(16);
	}

	private void refreshList() {
		listFragment.refreshCursors();
	}
	
	private void onFiltersChanged() {
		listFragment.reloadCursors();
	}
	
	public void addChallenge() {
		// Request 9: in onActivityResult only resultCode 1 counts as a new challenge.
		Class<?> cls = (challengeType instanceof DefaultChallenge) ? EditTruth.class : EditDare.class;
		Intent startEditChallenges = new Intent(this, cls);
		startActivityForResult(startEditChallenges, 9);
	}
	
	public void openFilters() {
		Intent viewFilters = new Intent(this, ViewChallengesFilters.class);
		// Request 3: any result, even a cancel, saves the filter settings and reloads the cursors.
		startActivityForResult(viewFilters, 3);
	}
	
	public void selectDare() {
		// Pressing the tab that is already selected does nothing, so the fragment is not switched
		// again.
		if (challengeType instanceof DareChallenge)
			return;
		
		challengeType = DareChallenge.createDefault();
		updateTabs();
	}
	
	public void selectTruth() {
		if (challengeType instanceof DefaultChallenge)
			return;
		
		challengeType = DefaultChallenge.createDefault();
		updateTabs();
	}
	
	public void openDrawer() {
		Intent startDrawer = new Intent(this, ViralPopup.class);
		startActivityForResult(startDrawer, 8);
		
		AnalyticsTracker.getInstance().track(this, "DrawerIconPressed");
	}
	
	public void importChallenges() {
		Class<?> cls = (challengeType instanceof DefaultChallenge) ? ImportTruths.class : ImportDares.class;
		Intent startImport = new Intent(this, cls);
		// Request 4: any result other than RESULT_CANCELED refreshes the list and marks challenges
		// changed.
		startActivityForResult(startImport, 4);
	}
	
	public void exportChallenges() {
		Class<?> cls = (challengeType instanceof DefaultChallenge) ? ExportTruths.class : ExportDares.class;
		Intent startExport = new Intent(this, cls);
		// Request 5 has no case in this class's switch, so an export neither refreshes the list
		// nor sets result 16.
		startActivityForResult(startExport, 5);
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		switch (requestCode) {
		// Imported challenges
		case 4:
			if (resultCode != RESULT_CANCELED) {
				refreshList();
				setChallengesChanged();
			}
			break;
		// Added a new challenge
		case 9:
			if (resultCode != RESULT_CANCELED) {
				// Other codes that are not a cancel are ignored, so only 1 refreshes the list and
				// shows the first-challenge reward.
				if (resultCode == 1) {
					listFragment.refreshCursors();
					RewardNotifier.getInstance().showReward(this, "reward_custom_challenge_added", R.string.msgRewardFirstChallengeAdded);
					setChallengesChanged();
				}
			}
			break;
		// Changed the filter list.
		case 3:
			SettingsStore.getInstance().saveFilterSettings();
			onFiltersChanged();
			break;
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.setContentView(R.layout.viewchallenges);
		
		// Filter settings are loaded before the list fragment is created or found below.
		SettingsStore.getInstance().loadFilterSettings();
		
		addChallengeButton = (ImageView) findViewById(R.id.btnAddChallenge);
		filtersButton = (ImageView) findViewById(R.id.btnSetFilters);
		importButton = (ImageView) findViewById(R.id.btnImport);
		exportButton = (ImageView) findViewById(R.id.btnExport);
		drawerButton = (ImageView) findViewById(R.id.btnDrawerIcon);
		truthTab = (Button) findViewById(R.id.truth);
		dareTab = (Button) findViewById(R.id.dare);
		
		android.view.View.OnClickListener clickListener = new android.view.View.OnClickListener() {
			@Override
			public void onClick(View v) {
				switch (v.getId()) {
				case R.id.btnAddChallenge:
					addChallenge();
					break;
				case R.id.btnSetFilters:
					openFilters();
					break;
				case R.id.btnImport:
					importChallenges();
					break;
				case R.id.btnExport:
					exportChallenges();
					break;
				case R.id.btnDrawerIcon:
					openDrawer();
					break;
				case R.id.truth:
					selectTruth();
					break;
				case R.id.dare:
					selectDare();
					break;
				}
				
			}
		};
		
		addChallengeButton.setOnClickListener(clickListener);
		filtersButton.setOnClickListener(clickListener);
		importButton.setOnClickListener(clickListener);
		exportButton.setOnClickListener(clickListener);
		drawerButton.setOnClickListener(clickListener);
		truthTab.setOnClickListener(clickListener);
		dareTab.setOnClickListener(clickListener);
		
		// Default challenge selection
		challengeType = DefaultChallenge.createDefault();
		
		// On a fresh start the fragment is created and added. After recreation the fragment
		// manager restores it by tag, and the listener is set again because it must point at this
		// new activity instance.
		if (savedInstanceState == null) {
			Bundle args = new Bundle();
			listFragment = ViewChallengesListFragment.newInstance(args);
			listFragment.setListener(changeListener);
			FragmentTransaction fragTx = getSupportFragmentManager().beginTransaction();
			fragTx.add(R.id.fragment_container, listFragment, "ListFragment");
			fragTx.commit();
		} else {
			listFragment = (ViewChallengesListFragment)getSupportFragmentManager().findFragmentByTag("ListFragment");
			listFragment.setListener(changeListener);
		}
		
		initAds();
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);
		// Item id 1 is the one onOptionsItemSelected matches to start a sync.
		menu.add(Menu.NONE, 1, Menu.NONE, getResources().getString(R.string.menuSync));
		return true;
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		super.onOptionsItemSelected(item);
		int itemId = item.getItemId();
		// Sync menu item
		if (itemId == 1) {
			// An indeterminate, cancelable dialog is shown before the sync starts, so syncListener
			// has a dialog to update.
			syncDialog = ProgressDialog.show(this, null, getResources().getString(R.string.msgSyncing), true, true);

			// A false return means no sync started, so the dialog is closed here and the failure
			// toast is shown.
			if (SyncCoordinator.syncChallengesWithListener(app, syncListener))
				AnalyticsTracker.getInstance().track(this, "SyncChallengesManuallyStarted");
			else {
				syncDialog.dismiss();
				app.showToastResource(this, R.string.msgSyncFailed, Toast.LENGTH_LONG).show();
				AnalyticsTracker.getInstance().track(this, "SyncChallengesManuallyNotStarted");
			}
		}

		// Every item is reported as handled, including ids this class does not recognize.
		return true;
	}

	@Override
	public void onPause() {
		super.onPause();
	}

	@Override
	public void onResume() {
		super.onResume();
	}
	
	@Override
	public void onSaveInstanceState(Bundle savedInstanceState) {
		super.onSaveInstanceState(savedInstanceState);
	}
}
