/*
 * Checks that the application's general settings and challenge filter settings round-trip through
 * SettingsStore. The test asserts the first-run values, changes fields directly as the screens
 * would, and saves both groups. It then scrambles some fields and reads them back through the
 * application's onCreate and loadFilterSettings. general and filters collect the fields in a fixed
 * order, so each whole group compares with one assertEquals.
 */
package com.melnobex.library.fenvivik.sync;

import static org.junit.Assert.assertEquals;

import com.melnobex.library.fenvivik.FenviVikApplication;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class SettingsStoreTest {

	/**
	 * The order here must match the expected lists in the test entry by entry, or the comparisons
	 * test the wrong fields.
	 */
	private static List<Object> general(FenviVikApplication a) {
		return Arrays.<Object>asList(a.isSoundEnabled, a.isRandomTurns, a.isMyChallengesOnly, a.allowDareChanges, a.isKeepingScore, a.isSpinBottle,
				a.enableClean, a.enableDirty, a.enableSuperDirty, a.gameMode, a.numDaresPerLevel, a.autoTruthThreshold, a.isPushEnabled, a.isSpeakingEnabled,
				a.modeIndex);
	}

	private static List<Object> filters(FenviVikApplication a) {
		return Arrays.<Object>asList(a.filterBuiltIn, a.filterMine, a.filterPurchased, a.filterActive, a.filterInactive, a.filterMinDirtiness, a.filterMaxDirtiness,
				a.filterAnyGender, a.filterMale, a.filterFemale, a.filterStraight, a.filterGay, a.filterBi);
	}

	@Test
	public void generalAndFilterSettingsSurviveARestart() {
		FenviVikApplication app = (FenviVikApplication) RuntimeEnvironment.getApplication();
		SettingsStore store = SettingsStore.getInstance();
		// Filter values are loaded explicitly here, just as after the restart further down.
		store.loadFilterSettings();
		// a first run: sound on, clean levels only (preset 4: 1, 2, 3), 5 dares a level; all but inactive
		// challenges of dirtiness 1 to 3 for any gender, straight, are listed
		assertEquals(Arrays.<Object>asList(true, true, false, true, false, false, true, false, false, 0, 5, 6, true, false, 4),
				general(app));
		assertEquals(Arrays.<Object>asList(true, true, true, true, false, 1, 3, true, false, false, true, false, false),
				filters(app));

		// as Settings and the challenge filters change and save them
		app.isSoundEnabled = false;
		app.isMyChallengesOnly = true;
		app.isKeepingScore = true;
		app.isSpinBottle = true;
		app.enableDirty = true;
		app.enableSuperDirty = true;
		app.gameMode = 2;
		app.numDaresPerLevel = 7;
		app.autoTruthThreshold = 3;
		app.isSpeakingEnabled = true;
		store.saveGeneralSettings();
		app.filterBuiltIn = false;
		app.filterInactive = true;
		app.filterMinDirtiness = 2;
		app.filterMaxDirtiness = 6;
		app.filterMale = true;
		app.filterGay = true;
		store.saveFilterSettings();
		List<Object> savedGeneral = general(app);
		List<Object> savedFilters = filters(app);
		// With clean still on and dirty and super dirty turned on, the mode index is now 6, where
		// the first run had 4.
		assertEquals(6, app.modeIndex);

		// a restart: the fields start out at other values, the application loads them again
		app.filterBuiltIn = app.isSoundEnabled = true;
		app.numDaresPerLevel = app.filterMaxDirtiness = app.modeIndex = 0;
		app.onCreate();
		store.loadFilterSettings();
		assertEquals(savedGeneral, general(app));
		assertEquals(savedFilters, filters(app));
	}
}
