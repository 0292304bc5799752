/*
 * Drives the truth and dare editors, EditTruth and EditDare, and the ViewChallenges list through
 * their views and dialogs. It checks what is saved, the result code each outcome returns, and what
 * the list does with that result. Helpers reach a settings row by its fixed position, get fresh
 * row views from the list's adapter, tap them and run the main looper, so dialogs opened by a tap
 * can be read from ShadowDialog. ChallengesFixture adds and finds stored challenges, and modified
 * reads the database file directly.
 */
package com.melnobex.library.fenvivik;

import static com.melnobex.library.fenvivik.ChallengesFixture.add;
import static com.melnobex.library.fenvivik.ChallengesFixture.find;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.melnobex.truthordarepg.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ChallengesEditTest {

	// rows of the editor's settings list (section headers at 0, 3, 9 and 12)
	static final int PREVIEW = 1, CODE = 2, ACTIVE = 4, GENDER = 5, MIN_PEOPLE = 6, ORIENTATION = 7, DIRTINESS = 8,
			SHARE = 10, DELETE = 11, SAVE = 13;

	/** The row as the list shows it */
	static View row(Activity editor, int position) {
		ListView list = editor.findViewById(R.id.lstSettings);
		// A null convertView makes the adapter build a new view for the position, whether or not
		// the row is on screen.
		return list.getAdapter().getView(position, null, list);
	}

	static void tap(Activity editor, int position) {
		tap((ListView) editor.findViewById(R.id.lstSettings), position);
	}

	/** Taps a row of a list (scrolled to it) */
	static void tap(ListView list, int position) {
		// Clicking with a freshly built view lets rows outside the visible area be tapped. Idling
		// the main looper then runs what the click posted, such as showing a dialog.
		list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Taps a row that opens a single-choice dialog and picks an item */
	static void choose(Activity editor, int position, int item) {
		tap(editor, position);
		// The latest dialog is the one this tap opened, and the item is picked through its list
		// view's shadow.
		shadowOf(((AlertDialog) ShadowDialog.getLatestDialog()).getListView()).performItemClick(item);
		shadowOf(Looper.getMainLooper()).idle();
	}

	static String text(View row, int id) {
		return ((TextView) row.findViewById(id)).getText().toString();
	}

	@Test
	public void addANewTruthFromTheList() {
		// An existing truth of mine with challenge id 500007 shows that the new one takes the next
		// id, 500008.
		add(true, "Older one of mine", 1, true, true, 500007);
		ViewChallenges screen = Robolectric.buildActivity(ViewChallenges.class).setup().get();
		screen.findViewById(R.id.btnAddChallenge).performClick();
		ShadowActivity.IntentForResult started = shadowOf(screen).getNextStartedActivityForResult();
		assertEquals(EditTruth.class.getName(), started.intent.getComponent().getClassName());
		EditTruth editor = Robolectric.buildActivity(EditTruth.class, started.intent).setup().get();
		assertEquals("Truth", ((TextView) editor.findViewById(R.id.topBlack)).getText().toString());

		EditText text = editor.findViewById(R.id.editTxtChallenge);
		text.setText("Who do you like?");
		// Item 2 of the gender dialog is Female (stored as 2). Item 2 of the players dialog shows
		// 4. Item 1 of the orientation dialog is Straight (stored as 1).
		choose(editor, GENDER, 2);
		choose(editor, MIN_PEOPLE, 2);
		choose(editor, ORIENTATION, 1);
		assertEquals("Female", text(row(editor, GENDER), R.id.numberOfPlayersNeeded));
		assertEquals("4", text(row(editor, MIN_PEOPLE), R.id.txtValue));
		assertEquals("Straight", text(row(editor, ORIENTATION), R.id.txtValue));
		tap(editor, DIRTINESS);
		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		assertEquals("Dirtiness", shadowOf(dialog).getTitle().toString());
		// Three increases bring the new truth to the dirtiness of 4 saved below. The label reads
		// Clean after two and Dirty after three.
		dialog.findViewById(R.id.btnIncreaseDirtiness).performClick();
		dialog.findViewById(R.id.btnIncreaseDirtiness).performClick();
		assertEquals("Clean", text(dialog.getWindow().getDecorView(), R.id.txtDirtiness));
		dialog.findViewById(R.id.btnIncreaseDirtiness).performClick();
		assertEquals("Dirty", text(dialog.getWindow().getDecorView(), R.id.txtDirtiness));
		dialog.cancel();
		shadowOf(Looper.getMainLooper()).idle();
		// four coloured icons; a row that reuses the dirtiness row's view shows none
		View dirtiness = row(editor, DIRTINESS);
		assertEquals(View.VISIBLE, dirtiness.findViewById(R.id.rating_container).getVisibility());
		assertEquals(R.color.transparent, shadowOf(((ImageView) dirtiness.findViewById(R.id.rating_4)).getDrawable()).getCreatedFromResId());
		ListView settings = editor.findViewById(R.id.lstSettings);
		// The dirtiness row's view is passed in as convertView for the gender row, so the adapter
		// must hide the rating icons when it reuses a view.
		View reused = settings.getAdapter().getView(GENDER, dirtiness, settings);
		assertEquals(View.GONE, reused.findViewById(R.id.rating_container).getVisibility());
		tap(editor, SAVE);
		assertTrue(editor.isFinishing());
		// Saving a new challenge finishes with RESULT_FIRST_USER. An edit gives +1, an edited
		// built-in +2 and a delete +3.
		assertEquals(Activity.RESULT_FIRST_USER, shadowOf(editor).getResultCode());

		// id dirtiness min.players gender orientation active custom
		assertEquals("500008 Who do you like? 4 4 2 1 true true", ChallengesFixture.fields(find(DefaultChallenge.createDefault(), "Who do you like?")));
		shadowOf(screen).receiveResult(started.intent, Activity.RESULT_FIRST_USER, new Intent());
		// After an editor's result comes back, the list screen sets its own result to 16, as it
		// does after an edit.
		assertEquals(16, shadowOf(screen).getResultCode());
	}

	@Test
	public void editingMineFromTheListShowsItAndAsksForResync() {
		add(true, "My truth", 1, true, true, 500001);
		ViewChallenges screen = Robolectric.buildActivity(ViewChallenges.class).setup().get();
		shadowOf(Looper.getMainLooper()).idle();
		// The first row of the list opens the editor for that truth.
		shadowOf((ListView) screen.findViewById(R.id.lstChallenges)).performItemClick(0);
		Intent started = shadowOf(screen).getNextStartedActivity();
		Activity editor = Robolectric.buildActivity(EditTruth.class, started).setup().get();
		setText(editor, "My better truth");
		tap(editor, SAVE);
		assertEquals(Activity.RESULT_FIRST_USER + 1, shadowOf(editor).getResultCode());
		shadowOf(screen).receiveResult(started, Activity.RESULT_FIRST_USER + 1, new Intent());
		// Handing the editor's result back makes the list show the new text in place of the old
		// one.
		assertEquals(Arrays.asList("My better truth"), ChallengesListTest.rows(screen));
		assertEquals(16, shadowOf(screen).getResultCode());
	}

	@Test
	public void inactiveChosenInTheActiveDialogIsSaved() {
		Challenge mine = add(true, "My truth", 1, true, false, 500001);
		Activity editor = edit(EditTruth.class, mine);
		setText(editor, "My other truth");
		// Item 1 of the Active row's dialog makes the saved truth inactive.
		choose(editor, ACTIVE, 1);
		tap(editor, SAVE);
		assertFalse(find(mine, "My other truth").isActive);
	}

	static Activity edit(Class<? extends EditChallenge> type, Challenge c) {
		// Editors load an existing challenge by its row id, passed as the "id" extra.
		Intent intent = new Intent(ChallengesFixture.app(), type).putExtra("id", c.id);
		return Robolectric.buildActivity(type, intent).setup().get();
	}

	/**
	 * Writes straight into the challenge text field, as typing would.
	 */
	static void setText(Activity editor, String text) {
		((EditText) editor.findViewById(R.id.editTxtChallenge)).setText(text);
	}

	static List<String> modified(String table) {
		// The app's database file is opened read-only beside the app's own connection. Each
		// description stored in the named table is read in row order.
		SQLiteDatabase db = SQLiteDatabase.openDatabase(ChallengesFixture.app().getDatabasePath("fenvivik.db").getPath(), null, SQLiteDatabase.OPEN_READONLY);
		Cursor cursor = db.rawQuery("SELECT description FROM " + table, null);
		List<String> out = new ArrayList<>();
		while (cursor.moveToNext())
			out.add(cursor.getString(0));
		cursor.close();
		db.close();
		return out;
	}

	@Test
	public void editingABuiltInDareKeepsItsOriginal() {
		Challenge dare = add(false, "Sing a song", 2, false, true, 10);
		Activity editor = edit(EditDare.class, dare);
		assertEquals("Dare", ((TextView) editor.findViewById(R.id.topBlack)).getText().toString());
		assertEquals("Sing a song", ((EditText) editor.findViewById(R.id.editTxtChallenge)).getText().toString());
		setText(editor, "Sing a loud song");
		// the active switch
		row(editor, ACTIVE).findViewById(R.id.switchToggle).performClick();
		tap(editor, SAVE);
		assertTrue(editor.isFinishing());
		assertEquals(Activity.RESULT_FIRST_USER + 2, shadowOf(editor).getResultCode());
		Challenge saved = find(DareChallenge.createDefault(), "Sing a loud song");
		assertEquals(dare.id, saved.id);
		// The built-in dare keeps its row id and challenge id 10 and stays non-custom. Only its
		// text and active flag change.
		assertEquals("10 Sing a loud song 2 2 0 0 false false", ChallengesFixture.fields(saved));
		// The text before the first edit is stored in dares_24_modified.
		assertEquals(Arrays.asList("Sing a song"), modified("dares_24_modified"));

		// a second edit keeps the first original
		editor = edit(EditDare.class, saved);
		setText(editor, "Sing two songs");
		tap(editor, SAVE);
		assertEquals(Activity.RESULT_FIRST_USER + 2, shadowOf(editor).getResultCode());
		// A second edit adds no row there and keeps the first text.
		assertEquals(Arrays.asList("Sing a song"), modified("dares_24_modified"));
	}

	@Test
	public void emptyUnchangedAndServerHeldEditsAreNotSaved() {
		Activity editor = Robolectric.buildActivity(EditTruth.class).setup().get();
		// Text of spaces only counts as empty: the editor cancels and no user challenge is stored.
		setText(editor, "   ");
		tap(editor, SAVE);
		assertTrue(editor.isFinishing());
		assertEquals(Activity.RESULT_CANCELED, shadowOf(editor).getResultCode());
		assertEquals(0, ChallengesFixture.db().countUserChallenges(DefaultChallenge.createDefault()));

		Challenge mine = add(true, "My truth", 3, true, true, 500001);
		// Emptied text and unchanged text are both cancelled, and the stored truth keeps its
		// dirtiness of 3.
		for (String text : new String[] { "", "My truth" }) {
			editor = edit(EditTruth.class, mine);
			setText(editor, text);
			tap(editor, SAVE);
			assertTrue(editor.isFinishing());
			assertEquals(Activity.RESULT_CANCELED, shadowOf(editor).getResultCode());
		}
		assertEquals(3, find(mine, "My truth").dirtiness);

		Challenge synced = ChallengesFixture.make(true, "From the server", 1, false, true, 11);
		// A parse id marks the truth as coming from the server, so saving is refused. The editor
		// stays open with a toast and the stored row is kept.
		synced.parseId = "abc123";
		synced = add(synced);
		editor = edit(EditTruth.class, synced);
		setText(editor, "Changed");
		tap(editor, SAVE);
		assertFalse(editor.isFinishing());
		assertEquals("This challenge comes from the server and cannot be changed.", ChallengesFixture.toast());
		assertEquals(synced.id, find(synced, "From the server").id);
	}

	@Test
	public void deleteAsksFirst() {
		Challenge mine = add(true, "My truth", 1, true, true, 500001);
		Activity editor = edit(EditTruth.class, mine);
		tap(editor, DELETE);
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Delete this truth?", shadowOf(dialog).getMessage().toString());
		// The negative button keeps the editor open and the truth stored.
		dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse(editor.isFinishing());
		assertEquals(mine.id, find(mine, "My truth").id);
		tap(editor, DELETE);
		// The positive button deletes the truth and finishes with RESULT_FIRST_USER + 3.
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(editor.isFinishing());
		assertEquals(Activity.RESULT_FIRST_USER + 3, shadowOf(editor).getResultCode());
		assertNull(find(mine, "My truth"));
	}

	@Test
	public void personCodeShareAndPreview() {
		// The names are copied first, because players are removed while the loop runs.
		for (String name : new ArrayList<>(QuestionStore.INSTANCE.getQuestionNames()))
			QuestionStore.INSTANCE.removeQuestion(QuestionStore.INSTANCE.getQuestion(name));
		Activity editor = Robolectric.buildActivity(EditDare.class).setup().get();
		EditText text = editor.findViewById(R.id.editTxtChallenge);
		text.setText("Kiss");
		// The cursor is put at the end, so the code is inserted after "Kiss" and the cursor ends
		// after it.
		text.setSelection(4);
		tap(editor, CODE);
		ListView codes = ShadowDialog.getLatestDialog().findViewById(R.id.lstCodes);
		tap(codes, 2);     // the second person: other gender (1)
		tap(codes, 8);     // their name
		assertEquals("Kiss {O1}", text.getText().toString());
		assertEquals(text.length(), text.getSelectionStart());

		// Sharing opens a chooser around an ACTION_SEND intent that carries the text, a subject
		// and one address.
		tap(editor, SHARE);
		Intent chooser = shadowOf(editor).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, send.getAction());
		assertEquals("Kiss {O1}", send.getStringExtra(Intent.EXTRA_TEXT));
		assertEquals("Come and play Truth or Dare", send.getStringExtra(Intent.EXTRA_SUBJECT));
		assertEquals("support@example.com", send.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);

		// a preview needs two players
		QuestionStore.INSTANCE.addQuestion(new Question("Adam", Question.TYPE_TRUTH));
		// With one player, a preview is refused with a toast and no activity starts.
		tap(editor, PREVIEW);
		assertEquals("A preview needs at least two players.", ChallengesFixture.toast());
		assertNull(shadowOf(editor).getNextStartedActivity());
		Question eve = new Question("Eve", Question.TYPE_BOTH);
		QuestionStore.INSTANCE.addQuestion(eve);
		tap(editor, PREVIEW);
		Intent preview = shadowOf(editor).getNextStartedActivity();
		assertEquals(ActivityPreviewChallenge.class.getName(), preview.getComponent().getClassName());
		// The preview activity is built from the intent the editor started, now with Adam and Eve
		// stored.
		Activity shown = Robolectric.buildActivity(ActivityPreviewChallenge.class, preview).setup().get();
		// the code stands for the player of the other gender
		assertEquals("Kiss Eve", ((TextView) shown.findViewById(R.id.lblChallenge)).getText().toString());
	}
}
