/*
 * Drives the challenge list screen under Robolectric: rows are stored through
 * ChallengesFixture.add, the screen is built with setup(), and the list is read back as the text
 * in column 1 of each adapter row. The helpers share the main looper. rows and contextMenu idle it
 * before reading, so anything posted to it lands in the list first, and filters writes the
 * preference file that a screen reads once it is opened or recreated. The tests cover the truth
 * and dare tabs and the context menu's edit and activate items. They also check the result code
 * sent back for custom rows, the filter screen's round trip, and how source, gender, orientation
 * and dirtiness filters combine.
 */
package com.melnobex.library.fenvivik;

import static com.melnobex.library.fenvivik.ChallengesFixture.add;
import static com.melnobex.library.fenvivik.ChallengesFixture.find;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Looper;
import android.widget.CheckBox;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.Spinner;

import androidx.fragment.app.FragmentActivity;

import com.melnobex.truthordarepg.R;
import com.utils.goods.GoodsStore;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ChallengesListTest {

	/**
	 * Used only as a type argument, so that find searches the truth rows.
	 */
	private static final DefaultChallenge TRUTH = DefaultChallenge.createDefault();

	static ViewChallenges open() {
		// setup() takes the screen through create, start and resume, so its list is built before
		// any rows are read.
		return Robolectric.buildActivity(ViewChallenges.class).setup().get();
	}

	static List<String> rows(ViewChallenges screen) {
		// Idles first so a reload queued by a tab click or a menu pick reaches the adapter before
		// the rows are counted.
		shadowOf(Looper.getMainLooper()).idle();
		ListAdapter adapter = ((ListView) screen.findViewById(R.id.lstChallenges)).getAdapter();
		List<String> out = new ArrayList<>();
		for (int i = 0; i < adapter.getCount(); i++)
			out.add(((Cursor) adapter.getItem(i)).getString(1));
		return out;
	}

	/** Long-presses a row and picks a context menu item; returns the menu's items */
	static List<String> contextMenu(ViewChallenges screen, int row, int pick) {
		// row is an index into the visible children, not an adapter position; the lists here are
		// short enough that the two agree.
		ListView list = screen.findViewById(R.id.lstChallenges);
		shadowOf(Looper.getMainLooper()).idle();
		// Fails the test if the long press produced no menu.
		assertTrue(list.showContextMenuForChild(list.getChildAt(row)));
		// The context menu shows as the latest AlertDialog, and its entries are read before the
		// click so that the returned list is the menu as it was shown.
		ListView menu = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
		List<String> items = new ArrayList<>();
		for (int i = 0; i < menu.getAdapter().getCount(); i++)
			items.add(menu.getAdapter().getItem(i).toString());
		shadowOf(menu).performItemClick(pick);
		return items;
	}

	/** Stores filter settings as the filter screen's return does (key, value, ...) */
	static void filters(Object... settings) {
		// Values come in key and value pairs. A Boolean goes through putBoolean and anything else
		// is cast to Integer, so a String value throws ClassCastException and an odd-length list
		// runs past the end of the array.
		SharedPreferences.Editor editor = ChallengesFixture.app().getSharedPreferences("TRUTH_OR_DARE", 0).edit();
		for (int i = 0; i < settings.length; i += 2)
			if (settings[i + 1] instanceof Boolean)
				editor.putBoolean((String) settings[i], (Boolean) settings[i + 1]);
			else
				editor.putInt((String) settings[i], (Integer) settings[i + 1]);
		// commit writes synchronously, so a screen opened on the next line already sees the new
		// values.
		editor.commit();
	}

	@Test
	public void tabsShowTruthsOrDaresAndTheContextMenuEditsAndToggles() {
		Challenge builtIn = add(true, "Ask a question", 1, false, true, 10);
		add(true, "Hidden truth", 1, false, false, 11);
		Challenge mine = add(true, "My truth", 2, true, true, 500001);
		Challenge dare = add(false, "Do a dance", 1, false, true, 10);
		ActivityController<ViewChallenges> controller = Robolectric.buildActivity(ViewChallenges.class).setup();
		ViewChallenges screen = controller.get();
		ShadowActivity shadow = shadowOf(screen);
		// "Hidden truth" is missing because inactive rows stay hidden under the default filters.
		assertEquals(Arrays.asList("Ask a question", "My truth"), rows(screen));
		screen.findViewById(R.id.dare).performClick();
		assertEquals(Arrays.asList("Do a dance"), rows(screen));
		ListView list = screen.findViewById(R.id.lstChallenges);
		// Tapping a row opens the editor for the current tab and passes the database row id as
		// "id"; -1 would mean the extra is absent.
		shadowOf(list).performItemClick(0);
		Intent edit = shadow.getNextStartedActivity();
		assertEquals(EditDare.class.getName(), edit.getComponent().getClassName());
		assertEquals(dare.id, edit.getLongExtra("id", -1));

		screen.findViewById(R.id.truth).performClick();
		// On the truth tab, item 0 of the first row's menu is Edit, which opens EditTruth for the
		// built-in row.
		assertEquals(Arrays.asList("Edit", "Deactivate"), contextMenu(screen, 0, 0));
		edit = shadow.getNextStartedActivity();
		assertEquals(EditTruth.class.getName(), edit.getComponent().getClassName());
		assertEquals(builtIn.id, edit.getLongExtra("id", -1));

		// deactivating a built-in one hides it; the home screen needs no resync
		contextMenu(screen, 0, 1);
		assertEquals(Arrays.asList("My truth"), rows(screen));
		assertFalse(find(TRUTH, "Ask a question").isActive);
		// No result has been set yet, so the screen still reports the default cancelled code.
		assertEquals(Activity.RESULT_CANCELED, shadow.getResultCode());
		// deactivating my own one asks the home screen to resync
		contextMenu(screen, 0, 1);
		assertEquals(Arrays.asList(), rows(screen));
		assertFalse(find(TRUTH, "My truth").isActive);
		// 16 is the code the screen sets once one of the user's own rows changes.
		assertEquals(16, shadow.getResultCode());

		// with inactive ones shown the menu offers to activate (also after the screen is recreated,
		// where my own one still asks for a resync)
		filters("FILTERS_INACTIVE", true);
		// Recreating the screen makes it read the preferences again, so the inactive rows now
		// appear.
		screen = controller.recreate().get();
		assertEquals(Arrays.asList("Ask a question", "Hidden truth", "My truth"), rows(screen));
		// Row 2 is "My truth". Because it is inactive, its menu offers Activate, and pick 1
		// chooses it.
		assertEquals(Arrays.asList("Edit", "Activate"), contextMenu(screen, 2, 1));
		assertTrue(find(TRUTH, "My truth").isActive);
		// Activating keeps the original challenge id of 500001, so the row is updated rather than
		// added again.
		assertEquals(mine.challengeId, find(TRUTH, "My truth").challengeId);
		// The result code belongs to the recreated activity, so it is read from that activity's
		// shadow.
		assertEquals(16, shadowOf(screen).getResultCode());
	}

	@Test
	public void togglingMineWithNoListenerAttached() {
		Challenge mine = add(true, "My truth", 1, true, true, 500001);
		ViewChallengesListFragment list = ViewChallengesListFragment.newInstance(new Bundle());
		// commitNow attaches the fragment at once inside a plain FragmentActivity, which has no
		// listener, so toggleActive must still update the row and return true.
		Robolectric.buildActivity(FragmentActivity.class).setup().get().getSupportFragmentManager().beginTransaction().add(list, null).commitNow();
		assertTrue(list.toggleActive(mine.id));
		assertFalse(find(TRUTH, "My truth").isActive);
	}

	@Test
	public void filtersAreEditedSavedAndShownOnReturn() {
		add(true, "Clean built-in", 1, false, true, 10);
		add(true, "Dirty mine", 5, true, true, 500001);
		add(true, "Inactive mine", 1, true, false, 500002);
		add(true, "Straight mine", 1, true, true, 500003);
		ViewChallenges screen = open();
		// Under the defaults, "Dirty mine" (dirtiness 5) and "Inactive mine" are left out.
		assertEquals(Arrays.asList("Clean built-in", "Straight mine"), rows(screen));

		screen.findViewById(R.id.btnSetFilters).performClick();
		ShadowActivity.IntentForResult started = shadowOf(screen).getNextStartedActivityForResult();
		assertEquals(ViewChallengesFilters.class.getName(), started.intent.getComponent().getClassName());
		ViewChallengesFilters filters = Robolectric.buildActivity(ViewChallengesFilters.class, started.intent).setup().get();
		CheckBox builtIn = filters.findViewById(R.id.chkBuiltIn);
		CheckBox inactive = filters.findViewById(R.id.chkInactive);
		assertTrue(builtIn.isChecked());
		assertFalse(inactive.isChecked());
		// Both clicks flip the boxes checked above: built-in becomes off and inactive becomes on.
		builtIn.performClick();
		inactive.performClick();
		((Spinner) filters.findViewById(R.id.spnMaxDirtiness)).setSelection(5);
		// Idles so the spinner's selection callback runs before OK reads the choice.
		shadowOf(Looper.getMainLooper()).idle();
		filters.findViewById(R.id.btnFiltersOK).performClick();
		assertTrue(filters.isFinishing());
		// Hands the filter screen's result code to the list, as happens when the filter screen
		// closes.
		shadowOf(screen).receiveResult(started.intent, shadowOf(filters).getResultCode(), null);

		List<String> mineOnly = Arrays.asList("Dirty mine", "Inactive mine", "Straight mine");
		// With built-in off, inactive on and spinner position 5, only the three custom rows
		// remain, and the dirtiness-5 row is among them.
		assertEquals(mineOnly, rows(screen));
		// they were saved: the next time the list opens it shows the same
		ChallengesFixture.app().filterBuiltIn = true;
		assertEquals(mineOnly, rows(open()));
	}

	@Test
	public void sourceGenderAndOrientationFiltersCombine() {
		Challenge c = ChallengesFixture.make(true, "Male gay", 1, false, true, 10);
		c.gender = 1;
		c.orientation = 2;
		add(c);
		c = ChallengesFixture.make(true, "Female bi", 6, false, true, 11);
		c.gender = 2;
		c.orientation = 3;
		add(c);
		c = ChallengesFixture.make(true, "Bought", 1, false, true, 12);
		c.pack = "com.melnobex.fenvivik.pack_truths_1";
		add(c);
		c = ChallengesFixture.make(true, "Void", 1, false, true, 13);
		c.pack = GoodsStore.VOID_PACK;
		add(c);
		add(true, "Mine", 1, true, true, 500001);
		filters("FILTERS_MAX_DIRTINESS", 6, "FILTERS_MALE", true, "FILTERS_FEMALE", true, "FILTERS_GAY", true, "FILTERS_BI", true);
		// "Bought" stays hidden until its pack is purchased, and "Void" is absent at every step
		// that follows.
		assertEquals(Arrays.asList("Female bi", "Male gay", "Mine"), rows(open()));
		GoodsStore.instance.markPurchased("com.melnobex.fenvivik.pack_truths_1");
		assertEquals(Arrays.asList("Bought", "Female bi", "Male gay", "Mine"), rows(open()));
		// With the built-in and custom sources off, only the purchased row is left.
		filters("FILTERS_BUILT_IN", false, "FILTERS_MINE", false);
		assertEquals(Arrays.asList("Bought"), rows(open()));
		filters("FILTERS_BUILT_IN", true, "FILTERS_ANY_GENDER", false, "FILTERS_FEMALE", false, "FILTERS_STRAIGHT", false, "FILTERS_BI", false);
		// FILTERS_MINE is still false from the earlier call, which is why "Mine" stays out here.
		assertEquals(Arrays.asList("Male gay"), rows(open()));
		// With min dirtiness 6, only "Female bi" (dirtiness 6) passes, and male is now off.
		filters("FILTERS_MALE", false, "FILTERS_FEMALE", true, "FILTERS_GAY", false, "FILTERS_BI", true, "FILTERS_MIN_DIRTINESS", 6);
		assertEquals(Arrays.asList("Female bi"), rows(open()));
		// With built-in, purchased and custom sources all off, no source is left, so the list is
		// empty.
		filters("FILTERS_BUILT_IN", false, "FILTERS_PURCHASED", false);
		assertEquals(Arrays.asList(), rows(open()));
	}
}
