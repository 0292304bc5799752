package com.melnobex.library.fenvivik;

import android.os.Bundle;
import android.view.View;

import com.melnobex.truthordarepg.R;

import app.fenvivik.OverlayManager;

/**
 * The refer-friends screen, opened by the drawer icon and after a finished game: share the app, and
 * the ReferralCodeDialog (redeem a friend's code, sign up and get one's own).
 */
public class ViralPopup extends BaseActivity {
	// Pending from the start of the process until the screen is first opened: the scoreboard opens
	// it once after a finished game while it is pending
	private static boolean pending = true;

	public static boolean isPending() {
		return pending;
	}

	public static void clearPending() {
		pending = false;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.viralpopup);
		clearPending();

		findViewById(R.id.btnShareApp).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				app.shareApp(ViralPopup.this);
			}
		});
		findViewById(R.id.btnReferralCode).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				new ReferralCodeDialog().show(getFragmentManager(), "ReferralCodeDialog");
			}
		});
		OverlayManager.getInstance().showOverlayIfNeeded(findViewById(R.id.viralpopup_layout), "ViralPopup");
	}
}
