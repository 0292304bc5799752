package com.melnobex.library.fenvivik;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.text.Html;
import android.text.util.Linkify;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import app.analytics.tracking.AnalyticsTracker;
import app.fenvivik.FontLoader;
import app.fenvivik.OverlayManager;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.melnobex.library.fenvivik.sync.SettingsStore;
import com.melnobex.library.fenvivik.sync.SyncCoordinator;
import com.melnobex.truthordarepg.R;
import com.parse.FindCallback;
import com.parse.ParseACL;
import com.parse.ParseException;
import com.parse.ParseObject;
import com.parse.ParseQuery;
import com.parse.ParseUser;
import com.utils.goods.CoinManager;
import com.utils.goods.RedeemedCodeStore;
import com.utils.goods.StoreFront;
import com.utils.utils.AppUtils;
import com.utils.utils.Eula;
import com.utils.utils.RemoteSettings;
import com.utils.utils.ShowUpdateMsg;
import com.utils.utils.UpdateApp;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class FenviVik extends
        BaseActivity implements PopulateDatabase.PopulateCallback {
	/**
	 * These state numbers share one int space with the FSM_ constants at the bottom of the class,
	 * since runFsm switches on them together. A new state must take a number that neither set
	 * already uses.
	 */
	private static final int SHOW_ONBOARDING = 27;
	private static final int ONBOARDING_DONE = 29;
	private static final int SHOWING_ONBOARDING = 28;
	private static final int SHOW_EULA = 21;
	private static final int CONFIRM_EULA = 22;
	private static final int EULA_CONFIRMED = 23;
	private static final int INTERSTITIAL_DONE = 19;
	private static final int SHOWING_INTERSTITIAL_US_STORE = 25;

	/**
	 * Each XxxDone step exists so that a dialog or activity result can resume setup at the step
	 * after the one that waited.
	 */
	private enum GameStep {Start, CheckMinPlayers, CheckMinPlayersDone, CheckPartners, CheckPartnersDone, TurnOffSuperDirtyForGroups, TurnOffSuperDirtyDone, InitTTS, TTSDone, SelectDirtinessLevel, SelectDirtinessLevelDone, PromptToKeepScores, PromptToKeepScoresDone, ResetGameState, SavePartners, Done}

	private ListView namesList;
	private ImageView addPlayerButton;
	private ImageView playButton;
	private ImageView viewChallengesButton;
	private ImageView settingsButton;
	private ArrayList<String> names;

	private NameListAdapter namesAdapter;
	FenviVikApplication application;
	private boolean updateDeclined;
	private boolean dirtinessLevelSelected;
	private boolean turnOffSuperDirtyDeclined;
	private GameStep state;

	private LicenseChecker licenseChecker;
	private ProgressDialog licenseDialog;
	private PopulateDatabase populateTask;
	/**
	 * Every state runFsm visits is kept here, so finishStartup can tell whether this launch went
	 * through FSM_POPULATING_DB.
	 */
	private ArrayList<Integer> fsmHistory = new ArrayList<Integer>();
	private boolean loginHintShown = false;
	/**
	 * When the store opens, the FSM waits until the STORE_FRONT result moves it to
	 * INTERSTITIAL_DONE.
	 */
	private int nextInterstitialStep() {
		if (showStoreIfDaresUsedUp()) {
			return SHOWING_INTERSTITIAL_US_STORE;
		}
		return INTERSTITIAL_DONE;
	}

	/**
	 * This steps through game setup by recursion until a step has to wait for a dialog or
	 * activity, or until Done launches gameplay. Play always restarts it from Start.
	 */
	private void advanceGameSetup() {

		switch (state) {
			case Start:
				state = GameStep.CheckMinPlayers;
				break;
			case CheckMinPlayers:
				if (QuestionStore.INSTANCE.size() < 2) {
					// This opens the add-player screen. Setup stops and resumes only on the next
					// play press.
					addPlayerButton.performClick();
					application.showToast(this, getResources().getString(R.string.errorNotEnoughNames), Toast.LENGTH_SHORT).show();
					AnalyticsTracker.getInstance().sendPageName(this, "ErrorNotEnoughPlayers");
					return;
				}
				state = GameStep.CheckMinPlayersDone;
				break;
			case CheckMinPlayersDone:
				state = GameStep.CheckPartners;
				break;
			case CheckPartners: {
				for (Question p : QuestionStore.INSTANCE.getQuestions()) {
					// Every entry needs at least minPartners linked entries. The first one short
					// of that is opened for editing and setup stops.
					if (p.partners.size() < application.minPartners) {
						openAddEditName(p.name);
						int errMessage = (application.minPartners == 1) ? R.string.errorNoPartner : R.string.errorNoPartners;
						application.showToast(this, getResources().getString(errMessage), Toast.LENGTH_SHORT).show();
						AnalyticsTracker.getInstance().sendPageName(this, "ErrorPlayerDoesNotHavePartners");
						return;
					}
				}
				state = GameStep.CheckPartnersDone;
				break;
			}
			case CheckPartnersDone:
				state = GameStep.TurnOffSuperDirtyForGroups;
				break;
			case TurnOffSuperDirtyForGroups:
				// For example, 3 entries give ceil(3.33) = 4 and 5 entries give 2. A value of 0 in
				// numDaresPerLevel never triggers the speed check.
				int suggestedSpeed = (int)Math.ceil(10.0f / QuestionStore.INSTANCE.size());
				// check if user has super dirty selected or if speed is too fast
				boolean checkSuperDirtyOff = application.enableSuperDirty;
				boolean checkSpeedDrop = application.numDaresPerLevel < suggestedSpeed && application.numDaresPerLevel > 0;
				// The prompt is skipped when it was already declined, when there are 2 or fewer
				// entries, when there is nothing to suggest, or when the app is not dirty.
				if (turnOffSuperDirtyDeclined || QuestionStore.INSTANCE.size() <= 2 || !(checkSuperDirtyOff || checkSpeedDrop) || !application.isAppDirty) {
					state = GameStep.TurnOffSuperDirtyDone;
					break;
				}

				final Dialog dialog = new Dialog(this);
				dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
				dialog.getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
				dialog.setContentView(R.layout.promptchangesettings);

				TextView txtMsg = (TextView) dialog.findViewById(R.id.txtMsg2);
				String desc = "";
				int descNumber = 0;
				if (application.enableSuperDirty) {
					// (descNumber++) + 1 numbers the suggestions, so they read 1 and then 2 when
					// both are present.
					desc += ((descNumber++) + 1) + getResources().getString(R.string.turnOffSuperDirty);
					AnalyticsTracker.getInstance().sendEvent(this, "SuggestedSuperDirtyOff", QuestionStore.INSTANCE.size());
				}
				if (checkSpeedDrop) {
					if (desc.length() > 0) {
						desc += "<br><br>";
					}
					desc += ((descNumber++) + 1) + getResources().getString(R.string.reduceSpeed).replace("*", String.valueOf(suggestedSpeed));
					AnalyticsTracker.getInstance().sendEvent(this, "SuggestedReduceSpeed", application.numDaresPerLevel);
				}

				txtMsg.setText(Html.fromHtml("<strong>"+ desc +"</strong>"));

				Button btnYes = (Button) dialog.findViewById((R.id.btnYes));
				btnYes.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						dialog.dismiss();
						// Yes leaves the state at TurnOffSuperDirtyForGroups. The SETTINGS result
						// only confirms the dirtiness level, so play has to be pressed again.
						settingsClickListener.onClick(null);
						AnalyticsTracker.getInstance().sendPageName(FenviVik.this, "SuggestedSettingsYesPressed");
					}
				});

				Button btnNo = (Button) dialog.findViewById((R.id.btnNo));
				btnNo.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						dialog.dismiss();
						// The flag lasts for the life of this activity, so later plays skip this
						// prompt.
						turnOffSuperDirtyDeclined = true;
						setStateAndAdvance(GameStep.TurnOffSuperDirtyDone);
						AnalyticsTracker.getInstance().sendPageName(FenviVik.this, "SuggestedSettingsNoPressed");
					}
				});
				dialog.show();
				return;
			case TurnOffSuperDirtyDone:
				state = GameStep.InitTTS;
				break;
			case InitTTS:
				// Setup waits for the TTS activity, and CHECK_TTS_RESULT resumes it at TTSDone
				// whatever the result code.
				if (application.isSpeakingEnabled && application.ttsState == TtsHelper.TtsStatus.IS_NOT_INIT) {
					Intent intent = new Intent(this, TtsHelper.class);
					startActivityForResult(intent, CHECK_TTS_RESULT);
					return;
				}
				state = GameStep.TTSDone;
				break;
			case TTSDone:
				state = GameStep.SelectDirtinessLevel;
				break;
			case SelectDirtinessLevel: {
				// confirmDirtinessLevel sets dirtinessLevelSelected, so this dialog appears at
				// most once per activity instance. It stays hidden once settings have returned.
				if (application.isAppDirty && !dirtinessLevelSelected) {
					Bundle args = new Bundle();
					ConfirmDirtinessDialog ySNYDialog = ConfirmDirtinessDialog.newInstance(args);
					ConfirmDirtinessDialog.DismissListener dl = new ConfirmDirtinessDialog.DismissListener() {
						@Override
						public void onDismissed() {
							confirmDirtinessLevel();
							setStateAndAdvance(GameStep.SelectDirtinessLevelDone);
						}
					};

					ySNYDialog.setDismissListener(dl);

					ySNYDialog.show(getFragmentManager(), "SelectDirtinessLevelDialogFragment");
					AnalyticsTracker.getInstance().sendPageName(this, "PromptDirtinessLevel");
					return;
				}
				// A non-dirty app forces enableClean on and enableDirty and enableSuperDirty off, whatever was stored.
				if (!application.isAppDirty) {
					application.enableClean = true;
					application.enableDirty = false;
					application.enableSuperDirty = false;
				}
				state = GameStep.SelectDirtinessLevelDone;
			}
			break;
			case SelectDirtinessLevelDone:
				state = GameStep.Done;
				break;
			case Done:
				// Request code 13 has no case in onActivityResult, so returning from gameplay does
				// nothing here.
				startActivityForResult(new Intent(this, ActivityGamePlay.class), 13);
				return;
		}

		advanceGameSetup();
	}

	private void setStateAndAdvance(GameStep state) {
		this.state = state;
		advanceGameSetup();
	}

	private void confirmDirtinessLevel() {
		// At least one level must stay enabled. If all are off, enableClean is turned back on, and
		// in a dirty app enableDirty is too, before saving.
		if (!application.enableClean && !application.enableDirty && !application.enableSuperDirty) {
			application.showToast(this, getResources().getString(R.string.errorCannotDisableAll), Toast.LENGTH_LONG).show();
			application.enableClean = true;
			if (application.isAppDirty) {
				application.enableDirty = true;
			}
		}

		// Save the dirty level
		SettingsStore.getInstance().saveGeneralSettings();

		dirtinessLevelSelected = true;
	}

	private View.OnClickListener playClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			setStateAndAdvance(GameStep.Start);
		}
	};
	private View.OnClickListener viewChallengesClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			Intent intent = new Intent(FenviVik.this, ViewChallenges.class);
			startActivityForResult(intent, VIEW_CHALLENGES);
		}
	};

	private View.OnClickListener settingsClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			Intent intent = new Intent(FenviVik.this, Settings.class);
			startActivityForResult(intent, SETTINGS);
		}
	};
	private View.OnClickListener addPlayerClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			openAddEditName(null);
		}
	};
	private int fsmState = FSM_START;
	/**
	 * The callback is registered only while settings are still loading. It acts only if the FSM is
	 * still in FSM_WAITING_FOR_SETTINGS.
	 */
	private int checkSettingsLoaded() {
		if (RemoteSettings.instance.isLoaded()) {
			AppUtils.helper.log(LOGTAG, "FenviVik.isSettingsLoaded() Settings already loaded. Do update check");
			return FSM_CHECK_FOR_UPDATE;
		}
		AppUtils.helper.log(LOGTAG, "FenviVik.isSettingsLoaded() Settings still loading..");
		RemoteSettings.instance.addCallback(settingsLoadedCallback);
		return FSM_WAITING_FOR_SETTINGS;
	}

    public void showLicenseProgress() {
        if (licenseDialog == null) {
	        licenseDialog = ProgressDialog.show(this, "", getResources().getString(
                    R.string.dlgCheckingLicenseMsg), true);
        } else {
	        licenseDialog.show();
        }
    }

    /**
     * The inner block runs only when a progress dialog was shown. A date confirmed at an earlier
     * launch therefore shows no toast. The date stored on success makes checkLicenseState skip
     * future checks.
     */
    public int finishLicenseCheck(boolean success) {
        if (licenseDialog != null) {
	        licenseDialog.dismiss();
	        licenseDialog = null;
            if (success) {
                application.showToast(this, getResources().getString(R.string.licenseValidatedMsg), Toast.LENGTH_SHORT).show();
                LicenseChecker.setLicenseCheckedDate(application, new Date());
            }
            if (!licenseChecker.errorMessage.equals("")) {
	            AnalyticsTracker.getInstance().sendPageName(this, "LvlError:" + licenseChecker.errorMessage);
            }
        }
        return FSM_START_POPULATING;
    }

	/**
	 * QuestionStore is loaded before copying, and names is refilled in place because the adapter
	 * keeps a reference to this list.
	 */
	public int reloadNames() {
		// Reload the stored names and refresh the list
		QuestionStore.INSTANCE.load();
		names.clear();
		names.addAll(QuestionStore.INSTANCE.getQuestionNames());
		namesAdapter.notifyDataSetChanged();
		return FenviVik.FSM_SHOW_UPDATE_DLG;
	}

	/**
	 * State 2 marks the update as declined and saves the version code. State 1 waits for
	 * ShowUpdateMsg, and UPDATE_MSG resumes the FSM. Any other state continues straight on.
	 */
	public int handleUpdateCheck() {
		application.resetAccount();
		switch (application.getRegistrationState()) {
			case 2:
				updateDeclined = true;
				SettingsStore.getInstance().saveVersionCode();
				return FSM_CHECK_BUILT_IN_CHALLENGES;
			case 1:
				Intent intent = new Intent(FenviVik.this, ShowUpdateMsg.class);
				startActivityForResult(intent, UPDATE_MSG);
				return FSM_UPDATE_DLG_SHOWING;
			default:
				return FSM_CHECK_BUILT_IN_CHALLENGES;
		}
	}

	/**
	 * Each pass records the state in fsmHistory and then calls itself again. It stops only at a
	 * waiting state, which returns. A callback or activity result resumes from there through
	 * setFsmStateAndRun.
	 */
	public void runFsm() {
		fsmHistory.add(fsmState);
		switch (fsmState) {
			case FSM_START:
				AppUtils.helper.log(LOGTAG, "FenviVik.runFsm() : FSM_START");
				fsmState = FSM_CHECK_LICENSE;
				break;
			case FSM_CHECK_LICENSE:
				AppUtils.helper.log(LOGTAG, "FenviVik.runFsm() : FSM_CHECK_LICENSE");
				fsmState = checkLicenseState();
				break;
			case FSM_CHECKING_LICENSE:
				AppUtils.helper.log(LOGTAG, "FenviVik.runFsm() : FSM_CHECKING_LICENSE");
				return;
			case FSM_LICENSE_FAILED:
				AppUtils.helper.log(LOGTAG, "FenviVik.runFsm() : FSM_LICENSE_FAILED");
				showDialog(DIALOG_LICENSE);
				return;
			case FSM_LICENSE_GRACE_PERIOD:
				AppUtils.helper.log(LOGTAG, "FenviVik.runFsm() : FSM_LICENSE_GRACE_PERIOD");
				fsmState = finishLicenseCheck(false);
				break;
			case FSM_LICENSE_CONFIRMED:
				AppUtils.helper.log(LOGTAG, "FenviVik.runFsm() : FSM_LICENSE_CONFIRMED");
				fsmState = finishLicenseCheck(true);
				break;
			case FSM_START_POPULATING:
				AppUtils.helper.log(LOGTAG, "FenviVik.runFsm() : FSM_START_POPULATING");
				fsmState = startPopulating();
				break;
			case FSM_POPULATING_DB :
				AppUtils.helper.log(LOGTAG, "FenviVik.runFsm() : FSM_POPULATING_DB");
				return;
			case FSM_POPULATE_NAMES:
				AppUtils.helper.log(LOGTAG, "FenviVik.runFsm() : FSM_POPULATE_NAMES");
				fsmState = reloadNames();
				break;
			case FSM_SHOW_UPDATE_DLG:
				AppUtils.helper.log(LOGTAG, "FenviVik.runFsm() : FSM_SHOW_UPDATE_DLG");
				fsmState = handleUpdateCheck();
				break;
			case FSM_UPDATE_DLG_SHOWING:
				AppUtils.helper.log(LOGTAG, "FenviVik.runFsm() : FSM_UPDATE_DLG_SHOWING");
				return;
			case FSM_CHECK_BUILT_IN_CHALLENGES:
				AppUtils.helper.log(LOGTAG, "FenviVik.runFsm() : FSM_CHECK_BUILT_IN_CHALLENGES");
				fsmState = startRepopulateIfNeeded();
				break;
			case FSM_REPOPULATING_CHALLENGES:
				AppUtils.helper.log(LOGTAG, "FenviVik.runFsm() : FSM_REPOPULATING_CHALLENGES");
				return;
			case FSM_CHECK_SETTINGS_LOADED:
				AppUtils.helper.log(LOGTAG, "FenviVik.runFsm() : FSM_CHECK_SETTINGS_LOADED");
				fsmState = checkSettingsLoaded();
				break;
			case FSM_WAITING_FOR_SETTINGS:
				AppUtils.helper.log(LOGTAG, "FenviVik.runFsm() : FSM_WAITING_FOR_SETTINGS");
				return;
			case FSM_CHECK_FOR_UPDATE:
				AppUtils.helper.log(LOGTAG, "FenviVik.runFsm() : FSM_CHECK_FOR_UPDATE");
				fsmState = checkForAppUpdate();
				break;
			case FSM_SHOWING_UPDATE_APP:
				AppUtils.helper.log(LOGTAG, "FenviVik.runFsm() : FSM_SHOWING_UPDATE_APP");
				return;
			case FSM_CHECK_FOR_UPDATE_DONE:
				AppUtils.helper.log(LOGTAG, "FenviVik.runFsm() : FSM_CHECK_FOR_UPDATE_DONE");
				fsmState = afterUpdateCheck();
				break;
			case SHOW_EULA:
				AppUtils.helper.log(LOGTAG, "FenviVik.runFsm() : FSM_SHOW_EULA");
				startActivityForResult(new Intent(this, Eula.class), EULA_SHOW);
				return;
			case CONFIRM_EULA:
				AppUtils.helper.log(LOGTAG, "FenviVik.runFsm() : FSM_CONFIRM_EULA");
				fsmState = checkEulaState();
				break;
			case EULA_CONFIRMED:
				AppUtils.helper.log(LOGTAG, "FenviVik.runFsm() : FSM_EULA_CONFIRMED");
				fsmState = SHOW_INTERSTITIAL;
				break;
			case SHOW_INTERSTITIAL:
				AppUtils.helper.log(LOGTAG, "FenviVik.runFsm() : FSM_ON_SHOW_INTERSTITIAL");
				fsmState = nextInterstitialStep();
				break;
			case SHOWING_INTERSTITIAL:
			case SHOWING_INTERSTITIAL_US_STORE:
			case SHOWING_INTERSTITIAL_OTHER:
				AppUtils.helper.log(LOGTAG, "FenviVik.runFsm() : FSM_SHOWING_INTERSTITIAL");
				return;
			case INTERSTITIAL_DONE:
				AppUtils.helper.log(LOGTAG, "FenviVik.runFsm() : FSM_INTERSTITIAL_DONE");
				fsmState = SHOW_ONBOARDING;
				break;
			case SHOW_ONBOARDING : {
				AppUtils.helper.log(LOGTAG, "FenviVik.runFsm() : FSM_SHOW_ONBOARDING");
				// True means an overlay is up and the FSM waits. onNotShown resumes it only while
				// it is still in SHOWING_ONBOARDING.
				boolean overlay = OverlayManager.getInstance().showOverlayForScreen(findViewById(R.id.main_layout), "FenviVik", onboardingListener);
				fsmState = overlay ? SHOWING_ONBOARDING : ONBOARDING_DONE;
			} break;
			case SHOWING_ONBOARDING:
				AppUtils.helper.log(LOGTAG, "FenviVik.runFsm() : FSM_SHOWING_ONBOARDING");
				return;
			case ONBOARDING_DONE:
				AppUtils.helper.log(LOGTAG, "FenviVik.runFsm() : FSM_ONBOARDING_DONE");
				fsmState = FSM_FINISHING_STARTUP;
				break;
			case FSM_FINISHING_STARTUP:
				AppUtils.helper.log(LOGTAG, "FenviVik.runFsm() : FSM_FINISHING_STARTUP");
				finishStartup();
				fsmState = FSM_DONE;
				break;
			case FSM_DONE:
				AppUtils.helper.log(LOGTAG, "FenviVik.runFsm() : FSM_DONE");
				return;
		}

		runFsm();
	}

	private OverlayManager.OverlayCallback onboardingListener = new OverlayManager.OverlayCallback() {
		@Override
		public void onNotShown() {
			// on return to main screen and run fsm
			if (fsmState == SHOWING_ONBOARDING) {
				setFsmStateAndRun(ONBOARDING_DONE);
			}
		}

		@Override
		public void onShown() {} // not used
	};

	public void setFsmStateAndRun(int fsmState) {
		this.fsmState = fsmState;
		runFsm();
	}

	/**
	 * When the database needs populating, the FSM waits in FSM_POPULATING_DB until onPopulateDone.
	 */
	public int startPopulating() {
		if ( ! SettingsStore.getInstance().isDbPopulated()) {
			populateTask = new PopulateDatabase(this,
					SettingsStore.getInstance().getOldDbVersion(),
					SettingsStore.getInstance().getNewDbVersion());
			return FSM_POPULATING_DB;
		} else {
			return FSM_POPULATE_NAMES;
		}
	}

	@Override
	public void onPopulateDone(int exitCode) {
		// Codes 0 and 1 continue with the name list. Code 1 also sends the error log. Code 3 hands
		// over to the repopulate activity, and REPOPULATE_DB resumes the FSM. Any other code
		// leaves the FSM waiting.
		switch (exitCode) {
			case 0:
				setFsmStateAndRun(FSM_POPULATE_NAMES);
				break;
			case 1:
				EmailError.launchErrorReport(new Exception("Populate complete with errors"), this, populateTask.getErrorLog());
				setFsmStateAndRun(FSM_POPULATE_NAMES);
				break;
			case 3:
				Intent intent = RepopulateDB.createRepopulateIntent(application);
				if (intent != null) {
					startActivityForResult(intent, REPOPULATE_DB);
				}
				break;
		}
	}

	public void btnDrawerIconClicked(View view) {
		startActivityForResult(new Intent(this, ViralPopup.class), LEVELUP);
		AnalyticsTracker.getInstance().sendPageName(this, "DrawerIconPressed");
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		switch (requestCode) {
			case LEVELUP:
				// The drawer icon also uses LEVELUP. This guard makes sure only a return from the
				// interstitial advances the FSM.
				if (fsmState == SHOWING_INTERSTITIAL) {
					setFsmStateAndRun(INTERSTITIAL_DONE);
				}
				break;
			case UPDATE_APP:
				setFsmStateAndRun(FSM_CHECK_FOR_UPDATE_DONE);
				break;
			case UPDATE_MSG:
				SettingsStore.getInstance().saveVersionCode();
				setFsmStateAndRun(FSM_CHECK_BUILT_IN_CHALLENGES);
				break;
			case SETTINGS:
				confirmDirtinessLevel();
				break;
			case ADD_PLAYER:
				names.clear();
				names.addAll(QuestionStore.INSTANCE.getQuestionNames());
				namesAdapter.notifyDataSetChanged();
				break;
			case SETTINGS_BEFORE_PLAY:
				confirmDirtinessLevel();
				// Settings are saved first, then setup restarts from Start.
				playClickListener.onClick(null);
				break;
			case REPOPULATE_DB:
				setFsmStateAndRun(FSM_POPULATE_NAMES);
				break;
			case REPOPULATE_CHALLENGES:
				setFsmStateAndRun(FSM_CHECK_SETTINGS_LOADED);
				break;
			case STORE_FRONT:
				setFsmStateAndRun(INTERSTITIAL_DONE);
				break;
			case VIEW_CHALLENGES:
				// Challenges were changed: resync if the remote settings ask for it
				if (resultCode == RESULT_UPDATED_SETTINGS) {
					// A resync happens only when the setting is exactly "1". The login hint shows
					// at most once per activity instance.
					String resync = RemoteSettings.instance.getSetting("is_resync_challenges");
					if (resync != null && resync.equals("1")) {
						SyncCoordinator.syncChallenges(application);
					}
					if (ParseUser.getCurrentUser() == null && !loginHintShown) {
						application.showToastResource(this, R.string.msgLogInHint, Toast.LENGTH_LONG).show();
						loginHintShown = true;
					}
				}
				break;
			case EULA_SHOW:
				switch (resultCode) {
					// FSM_DONE is set before finish() so that runFsm stops right away instead of
					// continuing startup.
					case Activity.RESULT_CANCELED:
						setFsmStateAndRun(FSM_DONE);
						finish();
						break;
					case Activity.RESULT_OK:
						setFsmStateAndRun(EULA_CONFIRMED);
						break;
				}
				break;
			case CHECK_TTS_RESULT:
				setStateAndAdvance(GameStep.TTSDone);
				break;
		}
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.main);

		application = (FenviVikApplication) getApplication();
		namesList = (ListView) findViewById(R.id.lstNames);
		addPlayerButton = (ImageView) findViewById(R.id.btnAddPlayer);
		addPlayerButton.setOnClickListener(addPlayerClickListener);
		playButton = (ImageView) findViewById(R.id.btnPlay);
		playButton.setOnClickListener(playClickListener);
		viewChallengesButton = (ImageView) findViewById(R.id.btnViewChallenges);
		viewChallengesButton.setOnClickListener(viewChallengesClickListener);
		settingsButton = (ImageView) findViewById(R.id.btnSettings);
		settingsButton.setOnClickListener(settingsClickListener);

		names = new ArrayList<String>();
		namesAdapter = new NameListAdapter(this, names);
		namesList.setAdapter(namesAdapter);
		namesList.setOnItemClickListener(nameClickListener);

		// The FSM starts last because reloadNames needs names and namesAdapter to be ready.
		setFsmStateAndRun(FSM_START);
	}

	/** OnClickListener for selecting a player to edit */
	AdapterView.OnItemClickListener nameClickListener = new AdapterView.OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView<?> arg0, View arg1, int arg2, long arg3) {
			// The click position indexes QuestionStore names directly, so the list must keep the
			// same order.
			String name = QuestionStore.INSTANCE.getQuestionNames().get(arg2);
			openAddEditName(name);
		}
	};

	@Override
	public Dialog onCreateDialog(int id) {
		LayoutInflater inflater = LayoutInflater.from(this);
		switch (id) {
			case DIALOG_ABOUT:
				View aboutView = inflater.inflate(R.layout.aboutdialog, null);
				TextView aboutTxt = (TextView) aboutView.findViewById(R.id.aboutDialogTxt);
				String msg = getResources().getString(R.string.aboutMsg);

				// *0, *1 and *2 in aboutMsg become the app name, the version name and the contact
				// address.
				msg = msg.replace("*0", getResources().getString(R.string.app_name));
				msg = msg.replace("*1", AppUtils.helper.getVersionName(this));
				msg = msg.replace("*2", getResources().getString(R.string.emailTo));
				aboutTxt.setText(msg);

				Linkify.addLinks(aboutTxt, Linkify.ALL);

				AlertDialog.Builder builder = new AlertDialog.Builder(this);
				builder.setTitle(getResources().getString(R.string.app_name));
				builder.setView(aboutView);
				builder.setCancelable(true);
				builder.setPositiveButton(getResources().getString(R.string.aboutOK), new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
					}
				});
				return builder.create();
			case DIALOG_LICENSE:
				AlertDialog.Builder licenseBuilder = new AlertDialog.Builder(this);
				licenseBuilder.setTitle(R.string.dlgBuyTitle);

				licenseBuilder.setMessage(
						getResources().getString(R.string.dlgBuyMsg) +
								((licenseChecker != null && !licenseChecker.errorMessage.equals(""))
										? ("\n" + licenseChecker.errorMessage)
										: "") );
				licenseBuilder.setNegativeButton(R.string.dlgBuyBtn,
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
							                    int which) {
								Intent marketIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(getResources().getString(R.string.dlgBuyAppURI) + getPackageName()));

								marketIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);
								startActivity(marketIntent);
								licenseChecker.verifyLicense();
							}
						});
				licenseBuilder.setPositiveButton(R.string.dlgBuyCheckLater,
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
							                    int which) {
								// A time of 0 means no first-run date is stored, so the first
								// press starts the grace period now.
								Date firstDate = LicenseChecker.getFirstRunDate(application);
								if (firstDate.getTime() == 0) {
									firstDate = new Date();
									LicenseChecker.setFirstRunDate(application, firstDate);
								}
								// The grace period ends 2,629,744 s (about 30.4 days) after the
								// first run. A first run at 1,000,000,000 s ends it at
								// 1,002,629,744 s.
								long secsInMonth = 2629744; // 1 month (average)
								long graceEndDate = (firstDate
															.getTime()
														/ 1000
														// convert milliseconds to seconds
														+ secsInMonth);   
								Date dateObject = new Date(graceEndDate * 1000l);
								if (dateObject.after(new Date()) ) {
									String msg = getResources().getString(R.string.dlgBuyInGracePeriod).replace("*", dateObject.toLocaleString());
									application.showToast(FenviVik.this, msg, Toast.LENGTH_LONG).show();
									setFsmStateAndRun(FSM_LICENSE_GRACE_PERIOD);
								} else {
									application.showToast(FenviVik.this, getResources().getString(R.string.dlgBuyGracePeriodOver), Toast.LENGTH_SHORT).show();
									licenseChecker.verifyLicense();
								}
							}
						});
				licenseBuilder.setNeutralButton(R.string.dlgBuyCheckAgain,
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
							                    int which) {
								licenseChecker.verifyLicense();
							}
						});
				// The dialog cannot be cancelled, so the user must pick one of the three buttons
				// to leave it.
				licenseBuilder.setCancelable(false);
				return licenseBuilder.create();
			default:
				break;
		}
		return null;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);
		menu.add(0, 1, 0, getResources().getString(R.string.menuAbout)).setIcon(android.R.drawable.ic_menu_info_details);
		return true;
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		if (licenseChecker != null) {
			licenseChecker.checkLicense();
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		super.onOptionsItemSelected(item);
		switch (item.getItemId()) {
			case 1:
				showDialog(DIALOG_ABOUT);
				AnalyticsTracker.getInstance().sendPageName(this, "AboutPressed");
				break;
		}
		return true;
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		switch (id) {
			case DIALOG_LICENSE:
				// The license progress dialog is hidden while this dialog is shown, and
				// showLicenseProgress shows it again later.
				if (licenseDialog != null) {
					licenseDialog.hide();
				}
				break;
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		// Prompt the user to fix a missing, outdated or disabled Play Services install
		int status = GooglePlayServicesUtil.isGooglePlayServicesAvailable(this);
		// Only a missing, outdated or disabled install shows the error dialog. Any other status is
		// ignored.
		if (status == ConnectionResult.SERVICE_MISSING
				|| status == ConnectionResult.SERVICE_VERSION_UPDATE_REQUIRED
				|| status == ConnectionResult.SERVICE_DISABLED) {
			GooglePlayServicesUtil.getErrorDialog(status, this, RQS_GooglePlayServices).show();
		}
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
	}

	@Override
	public void onStart() {
		super.onStart();
	}

	@Override
	public void onStop() {
		super.onStop();
	}

	/**
	 * Opens the AddEditName activity
	 * @param name the name of the player to edit, or null to create a new player
	 */
	private void openAddEditName(String name) {
		Intent intent = new Intent(this, AddEditName.class);
		if (name != null) {
			intent.putExtra("name", name);
			intent.putExtra("delButton", "delButton");
		}
		startActivityForResult(intent, ADD_PLAYER);
	}

	private void finishStartup() {
		SyncCoordinator.resyncAll(application);

		String bounce = RemoteSettings.instance.getSetting("is_dirtiness_loop_back");
		if (bounce != null) {
			try {
				IntSequence.setBounceEnabled(Integer.parseInt(bounce) != 0);
			} catch (NumberFormatException e) {
				// quiet error
			}
		}

		// Coins are cleared only when this launch populated the database and the old version was
		// 0, which means the database was created fresh.
		if (fsmHistory.contains(FSM_POPULATING_DB) && SettingsStore.getInstance().getOldDbVersion() == 0) {
			// if the database was just created, clear out past coins
			CoinManager.getInstance().clearCoins();
		}

		// set ACL for running user
		ParseUser currentUser = ParseUser.getCurrentUser();
		if (currentUser != null) {
			currentUser.setACL(new ParseACL(currentUser));
			currentUser.saveEventually();
		}

		// check for rewards
		if (SettingsStore.getInstance().recordPlayDate()) {
			int maxAppLaunchReward = RemoteSettings.instance.getSettingInt("settings_num_rewarded_app_launches", 5);
			if (SettingsStore.getInstance().getPlayedDates().length <= maxAppLaunchReward && ! updateDeclined) {
				int rewardNum = SettingsStore.getInstance().getPlayedDates().length;
				RewardNotifier.getInstance().showReward(this, "reward_app_launch_" + rewardNum, R.string.rewardAppOpen);
			}
		}

		new ReferralRewardTask().execute();
	}

	/** Opens the store when the dares of an enabled dirtiness level are used up */
	private boolean showStoreIfDaresUsedUp() {
		// Dirtiness 1–3 counts as clean, 4–5 as dirty and 6 as super dirty. Clean is always
		// checked, and the other two only in a dirty app.
		int cleanDares = application.database.countUnusedChallenges(DareChallenge.createDefault(), 1, 3);
		int dirtyDares = application.database.countUnusedChallenges(DareChallenge.createDefault(), 4, 5);
		int superDirtyDares = application.database.countUnusedChallenges(DareChallenge.createDefault(), 6, 6);
		ArrayList<String> usedUpLevels = new ArrayList<String>(3);
		if (cleanDares == 0) {
			usedUpLevels.add(getResources().getString(R.string.txtUsedUpDaresClean));
		}
		if (application.isAppDirty && dirtyDares == 0) {
			usedUpLevels.add(getResources().getString(R.string.txtUsedUpDaresDirty));
		}
		if (application.isAppDirty && superDirtyDares == 0) {
			usedUpLevels.add(getResources().getString(R.string.txtUsedUpDaresSuperDirty));
		}
		if (!usedUpLevels.isEmpty()) {
			Intent intent = new Intent(this, StoreFront.class);
			intent.putExtra("com.utils.goods.StoreFront.PARAM_CUSTOM_TITLE",
					getResources().getString(R.string.txtUsedUpDares).replace("*", AppUtils.helper.join(usedUpLevels, ", ")));
			intent.putExtra("com.utils.goods.StoreFront.PARAM_FAIL_SILENTLY", true);
			intent.putExtra("com.utils.goods.StoreFront.PARAM_IS_FREE_COINS_ONLY", false);
			startActivityForResult(intent, STORE_FRONT);
			return true;
		}
		return false;
	}

	/**
	 * Referral coins are fetched off the main thread with the blocking getFirst, then awarded on
	 * the main thread.
	 */
	class ReferralRewardTask extends AsyncTask<Void, Void, Integer> {
		ParseObject referralObject;
		int rewardCount;
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
		}

		@Override
		protected Integer doInBackground(Void... voids) {
			if (ParseUser.getCurrentUser() == null) {
				return 0; // not logged in
			}
			ParseQuery query = new ParseQuery("ReferralCodes");
			query.whereEqualTo("user", ParseUser.getCurrentUser());
			query.whereEqualTo("type", RemoteSettings.instance.getSettingOrDefault("app_referral_code_type", "referral"));
			try {
				referralObject = query.getFirst();
				int rewards = referralObject.getInt("numUses");
				int previousRewards = referralObject.getInt("numUsesRewarded");
				if (rewards > previousRewards) {
					int coinsPerReward = referralObject.getInt("numCoins");
					// Uses above maxUses are not paid. For example, numUses 7, maxUses 5,
					// numUsesRewarded 3 and numCoins 50 give 2 × 50 = 100.
					int totalRewards = Math.min(rewards, referralObject.getInt("maxUses")) - previousRewards;
					// The count is kept so numUsesRewarded is raised only after the award
					// succeeds.
					rewardCount = totalRewards;
					return totalRewards * coinsPerReward;
				} else {
					return 0; // nothing to reward
				}
			} catch (ParseException e) {
				// getFirst throws when no row matches, so a missing referral code pays nothing.
				return 0; // user's referral code wasn't found
			}
		}

		@Override
		protected void onPostExecute(final Integer result) {
			if (result == 0) {
				return;
			}
			Log.d(LOGTAG, "Rewarding user " + result + " coins");
			// The Handler is created in onPostExecute, on the main thread, so the success work
			// posted to it runs there.
			final Handler handler = new Handler();
			RedeemedCodeStore.getInstance().award(result, new CoinManager.AwardCallback() {
				@Override
				public void onSuccess(int previousCoins) {
					handler.post(new Runnable() {
						@Override
						public void run() {
							String msg = String.format(getResources().getString(R.string.msgRewardReferralMade), result, getString(R.string.app_name));
							application.showToast(FenviVik.this, msg, Toast.LENGTH_LONG).show();
							AppUtils.helper.log(LOGTAG, msg);
							referralObject.increment("numUsesRewarded", rewardCount);
							referralObject.saveInBackground();
							AnalyticsTracker.getInstance().sendLabeledEvent(FenviVik.this, "ReferralRewarded", referralObject.getString("code"), 1);
						}
					});
				}

				@Override
				public void onError(String errMsg) {
					AnalyticsTracker.getInstance().sendClassPageName(ReferralCodeDialog.class, "ErrorReferralCouldNotBeRewarded");
					AppUtils.helper.log(LOGTAG, "Reward failed: " + errMsg);
				}
			});
		}
	}

	// FSM states
	private static final int FSM_START = 0;
	private static final int FSM_CHECK_LICENSE = 1;
	private static final int FSM_CHECKING_LICENSE = 2;
	private static final int FSM_LICENSE_FAILED = 3;
	private static final int FSM_LICENSE_GRACE_PERIOD = 4;
	private static final int FSM_LICENSE_CONFIRMED = 5;
	private static final int FSM_START_POPULATING = 24;
	private static final int FSM_POPULATING_DB = 6;
	private static final int FSM_POPULATE_NAMES = 7;
	private static final int FSM_SHOW_UPDATE_DLG = 8;
	private static final int FSM_UPDATE_DLG_SHOWING = 9;
	private static final int FSM_CHECK_BUILT_IN_CHALLENGES = 10;
	private static final int FSM_REPOPULATING_CHALLENGES = 11;
	private static final int FSM_CHECK_SETTINGS_LOADED = 12;
	private static final int FSM_WAITING_FOR_SETTINGS = 13;
	private static final int FSM_CHECK_FOR_UPDATE = 14;
	private static final int FSM_SHOWING_UPDATE_APP = 15;
	private static final int FSM_CHECK_FOR_UPDATE_DONE = 16;
	private static final int SHOW_INTERSTITIAL = 17;
	private static final int SHOWING_INTERSTITIAL = 18;
	private static final int FSM_DONE = 20;
	private static final int SHOWING_INTERSTITIAL_OTHER = 26;
	private static final int FSM_FINISHING_STARTUP = 30;

	// DIALOG constants
	private static final int DIALOG_ABOUT = 2;
	private static final int DIALOG_LICENSE = 4;

	// Activity request codes
	private static final int LEVELUP = 1;
	private static final int UPDATE_APP = 2;
	private static final int UPDATE_MSG = 3;
	private static final int SETTINGS = 4;
	private static final int ADD_PLAYER = 5;
	private static final int SETTINGS_BEFORE_PLAY = 7;
	private static final int REPOPULATE_DB = 8;
	private static final int REPOPULATE_CHALLENGES = 9;
	private static final int STORE_FRONT = 11;
	private static final int VIEW_CHALLENGES = 14;
	private static final int EULA_SHOW = 15;
	private static final int CHECK_TTS_RESULT = 16;
	private static final int RQS_GooglePlayServices = 17;

	// Activity result codes
	private static final int RESULT_UPDATED_SETTINGS = 16;

	private static final String LOGTAG = "examplestudio.fenvivik";

	public int checkForAppUpdate() {
		// A missing or non-integer app_version_code skips the update prompt.
		String versionString = RemoteSettings.instance.getSetting("app_version_code");
		if (versionString == null) {
			AppUtils.helper.log(LOGTAG, String.format("FenviVik.checkForAppUpdate() %s not set", "app_version_code"));
			return FSM_CHECK_FOR_UPDATE_DONE;
		}
		int currentVersion = 0;
		try {
			currentVersion = Integer.valueOf(versionString);
		} catch (NumberFormatException e) {
			e.printStackTrace();
			return FSM_CHECK_FOR_UPDATE_DONE;
		}

		if (AppUtils.helper.getVersionCode(this) < currentVersion) {
			Intent intent = new Intent(this, UpdateApp.class);
			startActivityForResult(intent, UPDATE_APP);
			return FSM_SHOWING_UPDATE_APP;
		}
		return FSM_CHECK_FOR_UPDATE_DONE;
	}

	public int checkLicenseState() {
		Date checkedDate = LicenseChecker.getLicenseCheckedDate(application);
		// license already confirmed earlier
		if (checkedDate.getTime() > 0) {
			return FSM_LICENSE_CONFIRMED;
		}

		licenseChecker = new LicenseChecker(this);
		licenseChecker.verifyLicense();
		return FSM_CHECKING_LICENSE;
	}

	public int checkEulaState() {
		String mustShowEula = RemoteSettings.instance.getSetting("is_show_eula");
		// The EULA is skipped when the setting is missing or "0", or when it was already accepted.
		if (mustShowEula == null || mustShowEula.equals("0") || Eula.isAccepted(this)) {
			return EULA_CONFIRMED;
		}
		return SHOW_EULA;
	}

	public int startRepopulateIfNeeded() {
		// Give the user the choice to repopulate the list of challenges
		Intent intent = RepopulateDB.createRepopulateIntent(application);
		if (intent != null) {
			startActivityForResult(intent, REPOPULATE_CHALLENGES);
			return FenviVik.FSM_REPOPULATING_CHALLENGES;
		}
		return FenviVik.FSM_CHECK_SETTINGS_LOADED;
	}

	public int afterUpdateCheck() {
		return CONFIRM_EULA;
	}

	class NameListAdapter extends ArrayAdapter<String> {
		private Activity activity;

		NameListAdapter(Activity activity, List<String> items) {
			super(activity, R.layout.namelist_item, items);
			this.activity = activity;
		}

		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {
			// A recycled row is reused, and a new one is inflated only when none is given. The
			// layout root must be a RelativeLayout.
			RelativeLayout view = (RelativeLayout) convertView;
			if (view == null) {
				view = (RelativeLayout) ((LayoutInflater) activity.getSystemService("layout_inflater")).inflate(R.layout.namelist_item, namesList, false);
			}

			TextView txtName = (TextView) view.findViewById(R.id.txtName);
			ImageView imgThumb = (ImageView) view.findViewById(R.id.imgThumbnail);
			ImageView btnEdit = (ImageView) view.findViewById(R.id.editPlayer);
			txtName.setTypeface(FontLoader.getCustomTypeface(activity));

			// OnClick for the edit button is done separately by ListView.OnItemClickListener

			// Safe to do this if statement (but there may be a more sensible test)
			if (position < QuestionStore.INSTANCE.getQuestionNames().size()) {
				String name = QuestionStore.INSTANCE.getQuestionNames().get(position);
				Question question = QuestionStore.INSTANCE.getQuestion(name);

				txtName.setText(name);
				if (question.image != null) {
					imgThumb.setImageBitmap(question.image);
				} else {
					// When there is no image, gender equal to TYPE_BOTH picks ic_thumb_f, and
					// any other value picks ic_thumb_m.
					if (question.gender == Question.TYPE_BOTH.intValue()) {
						imgThumb.setImageDrawable(getResources().getDrawable(R.drawable.ic_thumb_f));
					} else {
						imgThumb.setImageDrawable(getResources().getDrawable(R.drawable.ic_thumb_m));
					}
				}
				btnEdit.setImageDrawable(getResources().getDrawable(R.drawable.selector_edit_player));
				btnEdit.setTag(position); // remember the row position on the edit button
			}

			return view;
		}
	}

	public FindCallback<ParseObject> settingsLoadedCallback = new FindCallback<ParseObject>() {
		@Override
		public void done(List<ParseObject> objects, ParseException e) {
			// A load that finishes after the FSM has moved on is ignored.
			if (fsmState == FSM_WAITING_FOR_SETTINGS) {
				AppUtils.helper.log(LOGTAG, "FenviVik._parseSettingsLoaded() Settings loaded. Do update check");
				setFsmStateAndRun(FSM_CHECK_FOR_UPDATE);
			}
		}
	};
}
