/*
 * Drives the sharing popup activity under Robolectric. One test clicks the share button without
 * and then with a stored referral code, and inspects the chooser and send intents that the click
 * starts. The other opens the referral code dialog while logged out and submits a blank code.
 * Expected texts come from the activity's own string resources, so they follow whatever the app
 * defines.
 */
package com.melnobex.library.fenvivik;

import static com.melnobex.library.fenvivik.HomeScreenTest.app;
import static com.melnobex.library.fenvivik.HomeScreenTest.toast;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;

import com.melnobex.library.fenvivik.sync.SettingsStore;
import com.melnobex.truthordarepg.R;
import com.parse.ParseUser;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

/** ViralPopup: sharing the app and the referral code dialog (its server side: ReferralLoginTest). */
@RunWith(RobolectricTestRunner.class)
public class ViralPopupTest {
    private ViralPopup popup;

    @Before
    public void open() {
        // Logging out first is what makes the dialog show its sign-up button, which
        // emptyCodeIsRefused checks.
        ParseUser.logOut();
        popup = Robolectric.buildActivity(ViralPopup.class, new Intent(app(), ViralPopup.class)).setup().get();
    }

    @Test
    public void shareSendsSubjectBodyAndReferralCode() {
        assertFalse(ViralPopup.isPending()); // cleared when opened
        for (String code : new String[] {null, "ABCDE"}) {
            if (code != null) SettingsStore.getInstance().setReferralCode(code);
            popup.findViewById(R.id.btnShareApp).performClick();
            // getNextStartedActivity takes the intent off the queue, so the second pass sees only
            // its own chooser.
            Intent chooser = shadowOf(popup).getNextStartedActivity();
            assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
            Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
            assertEquals(Intent.ACTION_SEND, send.getAction());
            assertEquals("Come and play " + popup.getString(R.string.app_name), send.getStringExtra(Intent.EXTRA_SUBJECT));
            String body = send.getStringExtra(Intent.EXTRA_TEXT);
            assertTrue(body, body.contains(popup.getString(R.string.shareAppLinkUri)));
            // On the null pass String.format writes "null" into the referral line, and the body
            // must not end with that line. On the "ABCDE" pass the body must end with the line
            // holding that code.
            assertEquals(body, code != null, body.endsWith(String.format(popup.getString(R.string.shareAppBodyReferralCode), code)));
        }
    }

    @Test
    public void emptyCodeIsRefused() {
        popup.findViewById(R.id.btnReferralCode).performClick();
        // The dialog fragment is added by a transaction that runs on the main looper, so it can
        // only be found by tag after idling.
        ShadowLooper.idleMainLooper();
        Dialog dialog = ((ReferralCodeDialog) popup.getFragmentManager().findFragmentByTag("ReferralCodeDialog")).getDialog();
        assertEquals(View.VISIBLE, dialog.findViewById(R.id.btnSignup).getVisibility()); // logged out
        ((EditText) dialog.findViewById(R.id.editCode)).setText("  ");
        dialog.findViewById(R.id.btnOK).performClick();
        assertEquals(popup.getString(R.string.msgEnterACode), toast());
        // The progress bar staying invisible shows that the whitespace-only code never started a
        // lookup.
        assertEquals(View.INVISIBLE, dialog.findViewById(R.id.progressBar).getVisibility()); // nothing looked up
    }
}
