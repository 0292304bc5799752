/*
 * Robolectric tests of the home activity FenviVik and the screens it opens: adding, editing and
 * deleting players, the checks before a game starts, the About dialog, every Settings row, and the
 * drawer icon with the popup after a game. Every test begins with startHome, which leaves two
 * partnered players, Adam and Eve, in QuestionStore.INSTANCE. A test takes each started intent
 * with next, builds the target activity from it with Robolectric, and then hands a result back to
 * the home screen with receiveResult, as a real return would. Checks cover both the in-memory
 * store and what app().database.loadPlayers() reads back, so each change is seen both in memory
 * and as saved.
 */
package com.melnobex.library.fenvivik;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;
import android.widget.Toast;

import app.fenvivik.GameProgress;
import com.melnobex.library.fenvivik.sync.SettingsStore;
import com.melnobex.truthordarepg.R;
import com.parse.ParseUser;
import com.utils.utils.PrefStore;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.concurrent.Callable;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

/** The home screen's jobs: players, play checks, About, Settings, drawer icon, the viral popup after a game. */
@RunWith(RobolectricTestRunner.class)
public class HomeScreenTest {

    // ---- small helpers, also used by ViralPopupTest ----

    /** Runs the main looper until the condition holds (background tasks post their results there). */
    static void waitFor(Callable<Boolean> condition) throws Exception {
        // Up to 600 tries with a 50 ms sleep each, about 30 seconds, letting posted results run
        // between checks.
        for (int i = 0; i < 600 && !condition.call(); i++) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(50);
        }
        // Checking once more after the loop makes a timeout fail with a message rather than pass
        // silently.
        assertTrue("timed out", condition.call());
    }

    /** The text of the last toast (the app's toasts carry their own view). */
    static String toast() {
        Toast t = ShadowToast.getLatestToast();
        // Returns null when no toast has been shown; otherwise it reads txtMessage inside the
        // toast's own view.
        return t == null ? null : ((TextView) t.getView().findViewById(R.id.txtMessage)).getText().toString();
    }

    static FenviVikApplication app() {
        return (FenviVikApplication) org.robolectric.RuntimeEnvironment.getApplication();
    }

    /** Starts the home screen as a first run does, up to the end of its startup. */
    static FenviVik startHome() throws Exception {
        ParseUser.logOut(); // a first run has no user
        PrefStore.getInstance().putInt("FenviVik", 5); // onboarding tips already seen
        // setup takes the activity through create, start and resume, which sets off its startup
        // steps.
        final FenviVik home = Robolectric.buildActivity(FenviVik.class).setup().get();
        // fsmState is private, so the test reads it through reflection to know which startup step
        // has been reached.
        final Field fsm = FenviVik.class.getDeclaredField("fsmState");
        fsm.setAccessible(true);
        waitFor(() -> fsm.getInt(home) == 3); // the licence stand-in refuses
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick(); // check later
        // After the positive button is clicked, startup moves to state 6 and shows the dialog that
        // holds btnStartPopulate.
        waitFor(() -> fsm.getInt(home) == 6);
        ShadowDialog.getLatestDialog().findViewById(R.id.btnStartPopulate).performClick();
        // State 20 marks the end of startup; the returned home screen is then ready for the tests.
        waitFor(() -> fsm.getInt(home) == 20);
        return home;
    }

    static Intent next(Activity a) {
        // getNextStartedActivity removes the intent it returns, so repeated calls step through the
        // started activities and give null once none are left.
        return shadowOf(a).getNextStartedActivity();
    }

    private static <T extends Activity> T open(Class<T> cls, Intent intent) {
        // Builds the activity from the given intent and runs it through setup, so its views are
        // ready to use.
        return Robolectric.buildActivity(cls, intent).setup().get();
    }

    /** Types a name into AddEditName and saves. */
    private static AddEditName saveName(Intent intent, String name) {
        // No gender button is touched; the name and Save are all these tests need.
        AddEditName edit = open(AddEditName.class, intent);
        ((EditText) edit.findViewById(R.id.editName)).setText(name);
        edit.findViewById(R.id.btnSave).performClick();
        return edit;
    }

    /** The home list's row of a player. */
    private static View row(FenviVik home, String name) {
        ListView list = home.findViewById(R.id.lstNames);
        // The row position is the name's index in getQuestionNames, which the list is taken to
        // follow. Passing no recycled view builds a fresh row with the current data.
        return list.getAdapter().getView(QuestionStore.INSTANCE.getQuestionNames().indexOf(name), null, list);
    }

    // ---- players ----

    @Test
    public void addedPlayerShowsInListAndDatabase() throws Exception {
        // The Add button opens AddEditName without a name extra, which is how add mode differs
        // from edit.
        FenviVik home = startHome();
        home.findViewById(R.id.btnAddPlayer).performClick();
        Intent add = next(home);
        assertEquals(AddEditName.class.getName(), add.getComponent().getClassName());
        assertFalse(add.hasExtra("name"));

        AddEditName edit = open(AddEditName.class, add);
        ((EditText) edit.findViewById(R.id.editName)).setText("Zoe");
        ((RadioButton) edit.findViewById(R.id.radioFemale)).setChecked(true);
        edit.findViewById(R.id.btnSave).performClick();
        assertTrue(edit.isFinishing());
        // The list only refreshes once the home screen gets the result back, and it then has 3
        // rows.
        shadowOf(home).receiveResult(add, Activity.RESULT_OK, null);

        assertEquals(3, ((ListView) home.findViewById(R.id.lstNames)).getAdapter().getCount());
        View row = row(home, "Zoe");
        assertEquals("Zoe", ((TextView) row.findViewById(R.id.txtName)).getText().toString());
        // Checking the female button gives the female thumbnail resource.
        assertEquals(R.drawable.ic_thumb_f, shadowOf(((ImageView) row.findViewById(R.id.imgThumbnail)).getDrawable()).getCreatedFromResId());

        HashMap<String, Question> db = app().database.loadPlayers();
        assertEquals(Question.TYPE_BOTH.intValue(), db.get("Zoe").gender);
        assertEquals(2, db.get("Zoe").partners.size()); // a new player partners everyone
        // The partner link is stored both ways, so Adam's list holds Zoe too.
        assertTrue(db.get("Adam").partners.contains(db.get("Zoe")));
    }

    @Test
    public void editDeleteAndAddAgain() throws Exception {
        FenviVik home = startHome();
        ListView list = home.findViewById(R.id.lstNames);
        // The same index serves as both position and id for the item click.
        int eve = QuestionStore.INSTANCE.getQuestionNames().indexOf("Eve");
        list.performItemClick(row(home, "Eve"), eve, eve);
        Intent editEve = next(home);
        // A row click opens AddEditName in edit mode, with the player's name as the extra.
        assertEquals("Eve", editEve.getStringExtra("name"));

        AddEditName edit = open(AddEditName.class, editEve);
        assertEquals("Eve", ((EditText) edit.findViewById(R.id.editName)).getText().toString());
        // The edit screen is filled from the stored player, and only in edit mode is Delete
        // visible.
        assertTrue(((RadioButton) edit.findViewById(R.id.radioFemale)).isChecked());
        assertEquals(View.VISIBLE, edit.findViewById(R.id.btnDelete).getVisibility());
        ((EditText) edit.findViewById(R.id.editName)).setText("Eva");
        edit.findViewById(R.id.btnSave).performClick();
        shadowOf(home).receiveResult(editEve, Activity.RESULT_OK, null);
        assertEquals("Eva", ((TextView) row(home, "Eva").findViewById(R.id.txtName)).getText().toString());
        HashMap<String, Question> db = app().database.loadPlayers();
        // A rename replaces the saved record under the new name, and partners point to Eva.
        assertNull(db.get("Eve"));
        assertTrue(db.get("Adam").partners.contains(db.get("Eva")));

        // The delButton extra is added by hand, as the home screen would add it for a delete.
        Intent editAdam = new Intent(home, AddEditName.class).putExtra("name", "Adam").putExtra("delButton", "delButton");
        AddEditName del = open(AddEditName.class, editAdam);
        del.findViewById(R.id.btnDelete).performClick();
        shadowOf(home).receiveResult(editAdam, Activity.RESULT_OK, null);
        // One player is left, and Eva has no partners because Adam was her only one.
        assertEquals(1, list.getAdapter().getCount());
        db = app().database.loadPlayers();
        assertNull(db.get("Adam"));
        assertTrue(db.get("Eva").partners.isEmpty());

        // the deleted name comes back as a new player
        assertTrue(saveName(new Intent(home, AddEditName.class), "Adam").isFinishing());
        // Adam, added again as a new player, partners everyone, so Eva is back in his list.
        db = app().database.loadPlayers();
        assertEquals(2, db.size());
        assertTrue(db.get("Adam").partners.contains(db.get("Eva")));
    }

    @Test
    public void photoAndPartnersAreSaved() throws Exception {
        FenviVik home = startHome();
        // A fake activity is registered for ACTION_IMAGE_CAPTURE so that the photo button finds a
        // handler, and external storage is mounted so the photo file can be written.
        ResolveInfo camera = new ResolveInfo();
        camera.activityInfo = new ActivityInfo();
        camera.activityInfo.packageName = "camera";
        camera.activityInfo.name = "camera.Capture";
        shadowOf(home.getPackageManager()).addResolveInfoForIntent(new Intent(MediaStore.ACTION_IMAGE_CAPTURE), camera);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);

        Intent editAdam = new Intent(home, AddEditName.class).putExtra("name", "Adam");
        AddEditName edit = open(AddEditName.class, editAdam);
        ListView partners = edit.findViewById(R.id.lstPartners);
        assertTrue(partners.isItemChecked(0)); // Eve
        partners.setItemChecked(0, false);
        edit.findViewById(R.id.btnPhoto).performClick();
        // The capture intent names its output file in EXTRA_OUTPUT. The test writes a 64 by 64 PNG
        // there, as a camera would.
        Intent capture = next(edit);
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, capture.getAction());
        File photo = new File(((Uri) capture.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getPath());
        try (FileOutputStream out = new FileOutputStream(photo)) {
            Bitmap.createBitmap(64, 64, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        // The result has no data, so the photo must be read back from the file.
        shadowOf(edit).receiveResult(capture, Activity.RESULT_OK, null);
        assertTrue(((ImageView) edit.findViewById(R.id.imgPhoto)).getDrawable() instanceof BitmapDrawable);
        edit.findViewById(R.id.btnSave).performClick();

        HashMap<String, Question> db = app().database.loadPlayers();
        // Saving stores the file path as imagePath, and the home row then shows the picture.
        assertEquals(photo.getAbsolutePath(), db.get("Adam").imagePath);
        assertTrue(db.get("Adam").partners.isEmpty());
        assertTrue(db.get("Eve").partners.isEmpty()); // kept both ways
        assertTrue(((ImageView) row(home, "Adam").findViewById(R.id.imgThumbnail)).getDrawable() instanceof BitmapDrawable);
    }

    @Test
    public void emptyOrTakenNameIsRefused() throws Exception {
        FenviVik home = startHome();
        // A name of only spaces counts as empty: the screen stays open and shows the empty-name
        // toast.
        AddEditName edit = saveName(new Intent(home, AddEditName.class), "   ");
        assertFalse(edit.isFinishing());
        assertEquals(home.getString(R.string.errorEmptyName), toast());
        // Renaming Eve to "adam" is refused as taken, so the check ignores letter case.
        edit = saveName(new Intent(home, AddEditName.class).putExtra("name", "Eve"), "adam");
        assertFalse(edit.isFinishing());
        assertEquals(home.getString(R.string.errorNameExists), toast());
        // A new Question named "adam" hashes the same as the stored Adam.
        assertEquals(new Question("adam", Question.TYPE_TRUTH).hashCode(), QuestionStore.INSTANCE.getQuestion("Adam").hashCode());
        // Nothing was saved: there are still two players, and Eve keeps her name.
        assertEquals(2, app().database.loadPlayers().size());
        assertNotNull(app().database.loadPlayers().get("Eve"));
    }

    // ---- play ----

    @Test
    public void playStartsGame() throws Exception {
        FenviVik home = startHome();
        home.findViewById(R.id.btnPlay).performClick();
        // With two partnered players and no other settings, Play goes straight to the game.
        assertEquals(ActivityGamePlay.class.getName(), next(home).getComponent().getClassName());
    }

    @Test
    public void playChecksStopAtFirstUnmetCondition() throws Exception {
        // Play checks player count, then partners, then speech, and each failure starts only the
        // screen that fixes it.
        FenviVik home = startHome();
        View play = home.findViewById(R.id.btnPlay);
        Question eve = QuestionStore.INSTANCE.getQuestion("Eve");
        // One player is too few: the Add screen opens, a toast explains why, and nothing else
        // starts.
        QuestionStore.INSTANCE.removeQuestion(eve);
        play.performClick();
        Intent add = next(home);
        assertEquals(AddEditName.class.getName(), add.getComponent().getClassName());
        assertFalse(add.hasExtra("name"));
        assertEquals(home.getString(R.string.errorNotEnoughNames), toast());
        assertNull(next(home));

        QuestionStore.INSTANCE.addQuestion(eve);
        QuestionStore.INSTANCE.addQuestion(new Question("Zoe", Question.TYPE_BOTH)); // no partner
        play.performClick();
        // The partnerless player's edit screen opens, along with the no-partner toast.
        Intent zoe = next(home);
        assertEquals("Zoe", zoe.getStringExtra("name"));
        assertEquals(home.getString(R.string.errorNoPartner), toast());
        assertNull(next(home));

        // With Zoe gone and speaking on, the TTS helper is started before the game.
        QuestionStore.INSTANCE.removeQuestion(QuestionStore.INSTANCE.getQuestion("Zoe"));
        app().isSpeakingEnabled = true; // read aloud, TTS not yet initialised
        play.performClick();
        Intent tts = next(home);
        assertEquals(TtsHelper.class.getName(), tts.getComponent().getClassName());
        assertNull(next(home));
        // Even a cancelled TTS result lets the game start.
        shadowOf(home).receiveResult(tts, Activity.RESULT_CANCELED, null);
        assertEquals(ActivityGamePlay.class.getName(), next(home).getComponent().getClassName());
    }

    // ---- about ----

    @Test
    public void aboutDialogNamesAppVersionAndContact() throws Exception {
        FenviVik home = startHome();
        // A RoboMenu collects the options menu, and About is its first item.
        RoboMenu menu = new RoboMenu(home);
        home.onCreateOptionsMenu(menu);
        assertEquals(home.getString(R.string.menuAbout), menu.getItem(0).getTitle().toString());
        home.onOptionsItemSelected(menu.getItem(0));
        AlertDialog about = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(about.isShowing());
        String text = ((TextView) about.findViewById(R.id.aboutDialogTxt)).getText().toString();
        assertTrue(text, text.contains(home.getString(R.string.app_name)));
        String version = home.getPackageManager().getPackageInfo(home.getPackageName(), 0).versionName;
        // The version must be non-empty and appear in the text, and no asterisk may remain.
        assertTrue(text, !version.isEmpty() && text.contains(version));
        assertTrue(text, text.contains(home.getString(R.string.emailTo)));
        assertFalse(text, text.contains("*"));
    }

    // ---- settings ----

    private static final String[] TOGGLES = {"enableClean", "enableDirty", "enableSuperDirty", // dirty play
            "isSoundEnabled", "isSpeakingEnabled", "isRandomTurns", "isMyChallengesOnly", "allowDareChanges", "isKeepingScore", "isSpinBottle", "isPushEnabled"};
    /**
     * TOGGLES lists eleven boolean fields in the order of their settings rows; VALUES lists the
     * three int fields on rows 14 to 16.
     */
    private static final String[] VALUES = {"gameMode", "numDaresPerLevel", "autoTruthThreshold"};

    private static Object field(String name) throws Exception {
        // getField finds only public fields, so every listed setting must be a public field of
        // FenviVikApplication.
        return FenviVikApplication.class.getField(name).get(app());
    }

    private static View clickRow(Settings settings, int position) {
        // After the click the row is built again, so the caller sees the state after the change.
        ListView list = settings.getListView();
        View row = list.getAdapter().getView(position, null, list);
        list.performItemClick(row, position, position);
        return list.getAdapter().getView(position, null, list);
    }

    @Test
    public void settingsToggleIsKeptAfterReturn() throws Exception {
        FenviVik home = startHome();
        home.findViewById(R.id.btnSettings).performClick();
        Intent intent = next(home);
        Settings settings = open(Settings.class, intent);
        assertFalse(app().isSpeakingEnabled);
        View row = clickRow(settings, 6); // "Read challenges aloud"
        assertEquals(home.getResources().getStringArray(R.array.settingsSection1)[1], ((TextView) row.findViewById(R.id.txtKey)).getText().toString());
        assertTrue(((CheckBox) row.findViewById(R.id.chkValue)).isChecked());
        settings.findViewById(R.id.btnOK).performClick();
        assertTrue(settings.isFinishing());
        shadowOf(home).receiveResult(intent, Activity.RESULT_OK, null);
        // The field is cleared before reloading, so only the saved value can turn it back on.
        app().isSpeakingEnabled = false;
        SettingsStore.getInstance().loadGeneralSettings();
        assertTrue(app().isSpeakingEnabled);
    }

    @Test
    public void everyRowChangesItsSettingAndAllLevelsOffIsRefused() throws Exception {
        FenviVik home = startHome();
        home.findViewById(R.id.btnSettings).performClick();
        Intent intent = next(home);
        Settings settings = open(Settings.class, intent);
        ListAdapter adapter = settings.getListView().getAdapter();
        String[] headers = home.getResources().getStringArray(R.array.settingsHeaders);
        // Headers sit at rows 0, 4 and 13, with captions in the order 1, 0, 2 of the headers
        // array. With eleven toggles and three value rows, that makes 17 rows.
        int[] headerRows = {0, 4, 13};
        String[] captions = {headers[1], headers[0], headers[2]};
        for (int i = 0; i < 3; i++)
            assertEquals(captions[i], ((TextView) adapter.getView(headerRows[i], null, null).findViewById(R.id.txtMainItem)).getText().toString());
        assertEquals(17, adapter.getCount());

        int t = 0;
        HashMap<String, Object> expected = new HashMap<>();
        // These positions skip header rows 4 and 13, and t walks TOGGLES in step with them.
        for (int position : new int[] {1, 2, 3, 5, 6, 7, 8, 9, 10, 11, 12}) {
            String name = TOGGLES[t++];
            boolean before = (Boolean) field(name);
            View row = clickRow(settings, position);
            boolean dirty = name.equals("enableDirty") || name.equals("enableSuperDirty");
            Intent started = next(settings);
            if (dirty) { // the clean build offers the dirty one instead
                assertEquals(name, ShowPromptToGetDirty.class.getName(), started.getComponent().getClassName());
                assertEquals(name, before, field(name));
                ShowPromptToGetDirty prompt = open(ShowPromptToGetDirty.class, started);
                String body = ((TextView) prompt.findViewById(R.id.txtPromptBody)).getText().toString();
                assertTrue(body, body.contains(home.getString(R.string.app_name_main)) && !body.contains("*"));
                prompt.findViewById(R.id.btnPromptPositive).performClick(); // to the store
                assertEquals(Intent.ACTION_VIEW, next(prompt).getAction());
            } else {
                // Other rows start nothing and flip their field in place.
                assertNull(name, started);
                assertEquals(name, !before, field(name));
            }
            // The random-turns checkbox shows the opposite of its field: true leaves it unchecked.
            boolean shown = name.equals("isRandomTurns") ? !(Boolean) field(name) : (Boolean) field(name);
            assertEquals(name, shown, ((CheckBox) row.findViewById(R.id.chkValue)).isChecked());
            expected.put(name, field(name));
        }
        // Each value row opens a list dialog. Picking item 2 sets the field to 2 and shows entry 2
        // of the matching array on the row.
        for (int v = 0; v < 3; v++) {
            clickRow(settings, 14 + v);
            shadowOf((AlertDialog) ShadowAlertDialog.getLatestDialog()).clickOnItem(2);
            assertEquals(VALUES[v], 2, field(VALUES[v]));
            String[] shown = home.getResources().getStringArray(new int[] {R.array.mode1Values, R.array.dirtinessSpeedValues, R.array.autoTruthValues}[v]);
            assertEquals(shown[2], ((TextView) adapter.getView(14 + v, null, null).findViewById(R.id.txtValue)).getText().toString());
            expected.put(VALUES[v], 2);
        }

        // "Clean" is now off, as are both dirty levels: on return the home screen turns clean back on
        settings.finish();
        shadowOf(home).receiveResult(intent, Activity.RESULT_OK, null);
        // Clean was flipped off and both dirty levels never changed, so the home screen refuses
        // all-off and shows this toast.
        assertEquals(home.getString(R.string.errorCannotDisableAll), toast());
        expected.put("enableClean", true);
        // Every field is set to the opposite of what is expected, and the values to 0, so the
        // check only passes if the reload restores each one from storage.
        for (String name : TOGGLES) FenviVikApplication.class.getField(name).set(app(), !(Boolean) expected.get(name));
        for (String name : VALUES) FenviVikApplication.class.getField(name).set(app(), 0);
        SettingsStore.getInstance().loadGeneralSettings();
        for (String name : expected.keySet()) assertEquals(name, expected.get(name), field(name));
    }

    // ---- drawer icon and the viral popup after a game ----

    @Test
    public void drawerIconOpensViralPopup() throws Exception {
        FenviVik home = startHome();
        ArrayList<View> found = new ArrayList<>();
        // FIND_VIEWS_WITH_TEXT finds the drawer icon by its label, and the first match is clicked.
        home.getWindow().getDecorView().findViewsWithText(found, home.getString(R.string.lblDrawerIcon), View.FIND_VIEWS_WITH_TEXT);
        found.get(0).performClick();
        assertEquals(ViralPopup.class.getName(), next(home).getComponent().getClassName());
    }

    @Test
    public void viralPopupOpensOnceAfterFinishedGame() throws Exception {
        startHome();
        // pending is private and static, so reflection sets it with a null target.
        Field pending = ViralPopup.class.getDeclaredField("pending");
        pending.setAccessible(true);
        pending.setBoolean(null, true); // as at process start
        PrefStore.getInstance().putInt("Scoreboard", 1); // scoreboard tip already seen
        app().isKeepingScore = true; // keep score: the game offers to go on with the finished one
        for (int game = 0; game < 2; game++) {
            // Each pass gives Adam 3 points and marks as many rounds complete as
            // getRoundsPerGame(2) gives, so the game opens on a finished game.
            QuestionStore.INSTANCE.getQuestion("Adam").setScore(3);
            GameProgress.instance.roundsCompleted = GameProgress.instance.getRoundsPerGame(2);
            ActivityGamePlay gamePlay = open(ActivityGamePlay.class, new Intent(app(), ActivityGamePlay.class));
            // Idling runs the posted work that may start the popup.
            ShadowLooper.idleMainLooper();
            Intent popup = next(gamePlay);
            // The first finished game opens the popup and clears pending, so the second starts
            // nothing.
            if (game == 0) assertEquals(ViralPopup.class.getName(), popup.getComponent().getClassName());
            else assertNull(popup);
            assertFalse(ViralPopup.isPending());
        }
    }
}
