package com.melnobex.library.fenvivik;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;

import com.melnobex.library.fenvivik.sync.SettingsStore;
import com.melnobex.truthordarepg.R;
import com.utils.goods.GoodsStore;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class CoreDatabaseTest {

	private static final List<Integer> ALLOWED_ORIENTATIONS = Arrays.asList(0, 1, 3, 4, 6);

	@Test
	public void firstRunCreatesThePopulatedDatabaseAndTheDefaultPlayers() throws Exception {
		CoreFixture.Host host = CoreFixture.open();
		FenviVikApplication app = (FenviVikApplication) host.getApplication();
		SettingsStore settings = SettingsStore.getInstance();
		SQLiteDatabase db = SQLiteDatabase.openDatabase(app.getDatabasePath("fenvivik.db").getPath(), null, SQLiteDatabase.OPEN_READONLY);
		assertEquals(24, db.getVersion());
		db.close();
		assertEquals(0, settings.getOldDbVersion());
		assertEquals(24, settings.getNewDbVersion());
		assertFalse(settings.isDbPopulated());

		PopulateDatabase populate = CoreFixture.populate(host);

		assertEquals(populate.getErrorLog(), 0, (int) host.populateCode);
		assertTrue(settings.isDbPopulated());
		assertEquals("0,24", settings.getDbVersionHistory());
		int voided = 0;
		for (Challenge type : new Challenge[] { DefaultChallenge.createDefault(), DareChallenge.createDefault() }) {
			ArrayList<Challenge> builtIn = app.database.loadBuiltInChallenges(type);
			assertEquals(45, builtIn.size());
			for (Challenge c : builtIn) {
				boolean restricted = !ALLOWED_ORIENTATIONS.contains(c.orientation) || c.dirtiness >= 4;
				if (restricted)
					assertEquals(c.description, GoodsStore.VOID_PACK, c.pack);
				else
					assertTrue(c.description, c.pack.isEmpty() || c.pack.startsWith("com.melnobex.fenvivik.pack_") && !GoodsStore.VOID_PACK.equals(c.pack));
				voided += restricted ? 1 : 0;
			}
		}
		assertTrue(voided > 0);

		// the name list loads as FenviVik.reloadNames does after population
		QuestionStore.INSTANCE.load();
		assertEquals(Arrays.asList("Adam", "Eve"), QuestionStore.INSTANCE.getQuestionNames());
		Question adam = QuestionStore.INSTANCE.getQuestion("Adam");
		Question eve = QuestionStore.INSTANCE.getQuestion("Eve");
		assertEquals((int) Question.TYPE_TRUTH, adam.gender);
		assertEquals((int) Question.TYPE_BOTH, eve.gender);
		assertEquals(Arrays.asList(eve), adam.partners);
		assertEquals(Arrays.asList(adam), eve.partners);
	}

	/** On the next start the database opens as it is (no new population) and the players load by themselves */
	@Test
	public void nextStartKeepsThePopulationAndLoadsThePlayers() throws Exception {
		CoreFixture.Host host = CoreFixture.open();
		FenviVikApplication app = (FenviVikApplication) host.getApplication();
		CoreFixture.populate(host);
		app.database.close2();
		app.database = null;
		for (String name : new ArrayList<String>(QuestionStore.INSTANCE.getQuestionNames()))
			QuestionStore.INSTANCE.removeQuestion(QuestionStore.INSTANCE.getQuestion(name));

		CoreFixture.open();

		assertNotNull(app.database);
		assertTrue(SettingsStore.getInstance().isDbPopulated());
		assertEquals(2, QuestionStore.INSTANCE.size());
		assertEquals(45, app.database.countBuiltInChallenges(DareChallenge.createDefault()));
	}

	/** A database that can't be opened is reported by email, and the next screen opens it */
	@Test
	public void aDatabaseThatCannotOpenIsReportedAndTriedAgain() {
		FenviVikApplication app = (FenviVikApplication) RuntimeEnvironment.getApplication();
		File path = app.getDatabasePath("fenvivik.db");
		assertTrue(path.mkdirs());
		CoreFixture.Host host = CoreFixture.open();
		assertNull(app.database);
		Intent report = shadowOf(host).getNextStartedActivity();
		assertEquals(EmailError.class.getName(), report.getComponent().getClassName());
		assertEquals("\nNo database was open.", report.getStringExtra("log"));

		assertTrue(path.delete());
		CoreFixture.open();
		assertNotNull(app.database);
	}

	/** Below 90 % of the expected records the chain reports 3 (repopulate); an unreadable file is an error (1) */
	@Test
	public void populationReportsMissingFilesAndShortCounts() throws Exception {
		CoreFixture.Host host = CoreFixture.open();
		FenviVikApplication app = (FenviVikApplication) host.getApplication();
		String[] truths = { "challenges/truths.txt", "challenges/missing.txt" };
		String[] dares = app.getResources().getStringArray(R.array.dareFiles);
		// 45 of 45 truths and dares: enough records
		PopulateDatabase populate = new PopulateDatabase(host, 0, 24, truths, dares, 45, 45, "", "en", false);
		CoreFixture.clickStartAndWait(host);
		assertEquals(1, (int) host.populateCode);
		assertTrue(populate.getErrorLog().contains("Unable to open challenges/missing.txt"));

		// a reinstall, as RepopulateDB does it: 45 of 51 dares is below 90 %
		assertTrue(app.database.clearTable(DefaultChallenge.createDefault()));
		assertTrue(app.database.clearTable(DareChallenge.createDefault()));
		host.populateCode = null;
		populate = new PopulateDatabase(host, 24, 24, truths, dares, 45, 51, "", "en", true);
		CoreFixture.clickStartAndWait(host);
		assertEquals(3, (int) host.populateCode);
		assertTrue(populate.getErrorLog().contains("Dares: 45/51"));
		assertEquals(45, app.database.countBuiltInChallenges(DefaultChallenge.createDefault()));
	}

	/** The dirty build keeps the records above dirtiness 3 (the clean one voids them, see above) */
	@Test
	public void dirtyBuildPlaysHighDirtiness() {
		FenviVikApplication app = (FenviVikApplication) RuntimeEnvironment.getApplication();
		Challenge c = new DefaultChallenge(1, "", 4, 2, 0, null, false, true, 1, "", 4, 1, "", null);
		app.isAppDirty = true;
		assertFalse(PopulateDatabase.isRestricted(app, c));
		c.orientation = 2;
		assertTrue(PopulateDatabase.isRestricted(app, c));
	}
}
