/*
 * Tests the export and import screens for the user's own challenges. Each run types a file name,
 * presses Start and waits for the screen to finish. The outcome is read from the last toast or
 * from the activity the screen starts to report a failure. mine turns the stored custom rows into
 * sorted field strings, so the contents before and after a transfer can be compared. The tests
 * cover a dare round trip, refused names and unreadable files, overwrite compared with a plain
 * re-import, the older plain-text format, and files that hold fewer records than they announce.
 */
package com.melnobex.library.fenvivik;

import static com.melnobex.library.fenvivik.ChallengesFixture.add;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Environment;
import android.widget.CheckBox;
import android.widget.EditText;

import com.melnobex.truthordarepg.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ChallengesTransferTest {

	/**
	 * Both templates only tell the database calls which table to use.
	 */
	static final DareChallenge DARE = DareChallenge.createDefault();
	static final DefaultChallenge TRUTH = DefaultChallenge.createDefault();

	/** Enters the file name, presses Start and waits for the screen to close */
	static void start(Activity screen, String fileName) throws Exception {
		((EditText) screen.findViewById(R.id.txtFileName)).setText(fileName);
		screen.findViewById(R.id.btnStartPopulate).performClick();
		// Waits on isFinishing because the screen closes itself once the work is done; if it never
		// closes, await fails after 20 seconds.
		ChallengesFixture.await(screen::isFinishing);
	}

	/** What the export keeps of each of my challenges (sorted by challenge id) */
	static List<String> mine(Challenge type) {
		List<String> out = new ArrayList<>();
		for (Challenge c : ChallengesFixture.db().loadUserChallenges(type))
			out.add(ChallengesFixture.fields(c));
		// Sorted as strings that begin with the challenge id, so the order does not depend on how
		// rows come back from the database.
		out.sort(null);
		return out;
	}

	@Test
	public void exportThenImportGivesBackTheSameDares() throws Exception {
		// This built-in dare is not exported, so the count below is 2.
		add(false, "A built-in dare", 1, false, true, 10);
		// The quotes, the newline, the inactive state and the extra fields set below all have to
		// survive the file format.
		Challenge c = ChallengesFixture.make(false, "Dance \"wildly\"\nfor a minute", 4, true, false, 1000001);
		c.gender = 2;
		c.minPeople = 3;
		c.orientation = 5;
		add(c);
		add(false, "Sing", 1, true, true, 1000002);
		List<String> before = mine(DARE);
		ViewChallenges list = Robolectric.buildActivity(ViewChallenges.class).setup().get();
		list.findViewById(R.id.dare).performClick();
		list.findViewById(R.id.btnExport).performClick();
		ShadowActivity.IntentForResult started = shadowOf(list).getNextStartedActivityForResult();
		assertEquals(ExportDares.class.getName(), started.intent.getComponent().getClassName());
		Activity export = Robolectric.buildActivity(ExportDares.class, started.intent).setup().get();
		// The export screen fills in this default name.
		assertEquals("mydares.txt", ((EditText) export.findViewById(R.id.txtFileName)).getText().toString());
		start(export, "mydares.txt");
		assertEquals("2 dares exported.", ChallengesFixture.toast());

		// Deletes the user's dares so the import has to recreate them, ids included.
		for (Challenge mine : ChallengesFixture.db().loadUserChallenges(DARE))
			ChallengesFixture.db().deleteChallenge(mine);
		list.findViewById(R.id.btnImport).performClick();
		started = shadowOf(list).getNextStartedActivityForResult();
		assertEquals(ImportDares.class.getName(), started.intent.getComponent().getClassName());
		Activity imp = Robolectric.buildActivity(ImportDares.class, started.intent).setup().get();
		start(imp, "mydares.txt");
		assertEquals("2 dares imported.", ChallengesFixture.toast());
		// Each row comes back with the same challenge id, text, dirtiness, minimum players,
		// gender, orientation, active flag and custom flag.
		assertEquals(before, mine(DARE));
		shadowOf(list).receiveResult(started.intent, shadowOf(imp).getResultCode(), null);
		// An import into the list reports the same code 16 as a custom-row change.
		assertEquals(16, shadowOf(list).getResultCode());
	}

	static File file(String name) {
		// The export writes here and the import reads from here, as the checks on the file below
		// show.
		return new File(Environment.getExternalStorageDirectory(), name);
	}

	@Test
	public void badNamesAndMissingFilesAreRefused() throws Exception {
		add(true, "My truth", 1, true, true, 500001);
		Activity export = Robolectric.buildActivity(ExportTruths.class).setup().get();
		// Each name is refused before anything is written: one has a space, one a path separator,
		// and one is a single space.
		for (String name : new String[] { "my truths.txt", "../truths.txt", " " }) {
			((EditText) export.findViewById(R.id.txtFileName)).setText(name);
			export.findViewById(R.id.btnStartPopulate).performClick();
			assertEquals("The file name may only hold letters, digits, dots and underscores.", ChallengesFixture.toast());
		}
		assertFalse(export.isFinishing());
		assertFalse(file("my truths.txt").exists());
		// a file that cannot be opened: the export failed and is reported
		file("taken.txt").mkdirs();
		start(export, "taken.txt");
		// The failure is not shown as a toast; it goes as the "message" extra of the activity the
		// screen starts.
		assertEquals("The export failed.", shadowOf(export).getNextStartedActivity().getStringExtra("message"));

		Activity imp = Robolectric.buildActivity(ImportTruths.class).setup().get();
		((EditText) imp.findViewById(R.id.txtFileName)).setText("nothere.txt");
		imp.findViewById(R.id.btnStartPopulate).performClick();
		assertEquals("The file nothere.txt is missing or cannot be read.", ChallengesFixture.toast());
		// A missing file is refused while the screen stays open.
		assertFalse(imp.isFinishing());
	}

	@Test
	public void importWithOverwriteReplacesWithoutAddsAgain() throws Exception {
		Challenge mine = add(true, "Tell a secret", 2, true, true, 500001);
		// Exports the row with its original text.
		start(Robolectric.buildActivity(ExportTruths.class).setup().get(), "mytruths.txt");
		mine.description = "Changed";
		ChallengesFixture.db().saveChallenge(mine);

		Activity imp = Robolectric.buildActivity(ImportTruths.class).setup().get();
		((CheckBox) imp.findViewById(R.id.chkOverwrite)).setChecked(true);
		start(imp, "mytruths.txt");
		assertEquals("1 truths imported.", ChallengesFixture.toast());
		assertEquals(List.of("500001 Tell a secret 2 2 0 0 true true"), mine(TRUTH));
		// The same database row is reused, so the replacement is an in-place update.
		assertEquals(mine.id, ChallengesFixture.find(TRUTH, "Tell a secret").id);

		start(Robolectric.buildActivity(ImportTruths.class).setup().get(), "mytruths.txt");
		// Without overwrite, the same record is added again under the next free challenge id,
		// 500002.
		assertEquals(List.of("500001 Tell a secret 2 2 0 0 true true", "500002 Tell a secret 2 2 0 0 true true"), mine(TRUTH));
	}

	@Test
	public void olderPlainFilesImportAndShortFilesFail() throws Exception {
		// A count line of 2 is followed by the records; the check below shows how each record's
		// lines map to dirtiness and minimum players.
		Files.write(file("old.txt").toPath(), "2\nHug someone\n2\n3\n\nWink\n1\n4\n".getBytes(StandardCharsets.UTF_8));
		start(Robolectric.buildActivity(ImportTruths.class).setup().get(), "old.txt");
		assertEquals("2 truths imported.", ChallengesFixture.toast());
		// Imported rows are numbered from 500001 and become active custom challenges.
		assertEquals(List.of("500001 Hug someone 2 3 0 0 true true", "500002 Wink 1 4 0 0 true true"), mine(TRUTH));

		// fewer than half of the announced challenges: the import failed and is reported
		Files.write(file("short.txt").toPath(), "{\"num\":6,\"version\":5}\n{\n\"desc\": \"Jump\"\n}\n".getBytes(StandardCharsets.UTF_8));
		Activity imp = Robolectric.buildActivity(ImportDares.class).setup().get();
		start(imp, "short.txt");
		// The one record that is present is kept, because the toast counts it, but 1 of 6 is below
		// half, so the import is still reported as failed.
		assertEquals("1 dares imported.", ChallengesFixture.toast());
		Intent report = shadowOf(imp).getNextStartedActivity();
		assertEquals(EmailError.class.getName(), report.getComponent().getClassName());
		assertEquals("The import failed.", report.getStringExtra("message"));
	}
}
