/*
 * Shows one truth or dare challenge taken from the intent's bundle, outside the game's state
 * machine. The activity closes when the fragment reports result 4.
 */
package com.melnobex.library.fenvivik;

import android.os.Bundle;

import androidx.fragment.app.FragmentTransaction;

import app.analytics.tracking.AnalyticsTracker;
import com.melnobex.truthordarepg.R;

public class ActivityPreviewChallenge extends BaseActivity {
    private BaseFragment currentChallenge;

    private ResultListener finishListener = new ResultListener() {
        @Override
        public void onResult(int resultCode, Bundle data) {
            // Every other code is ignored.
            if (resultCode == 4) finish();
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_game_play);

        Bundle args = getIntent().getBundleExtra("com.mangobid.library.fenvivik.BUNDLE");
        // A missing IS_TRUTH key reads as false and shows a dare.
        if (args.getBoolean("com.melnobex.library.fenvivik.IS_TRUTH")) {
            currentChallenge = TruthFragment.newInstance(args);
        } else {
            currentChallenge = DareFragment.newInstance(args);
        }
        currentChallenge.setListener(finishListener);
        FragmentTransaction tran = getSupportFragmentManager().beginTransaction();
        // screenName serves both as the fragment tag and as the analytics screen name.
        tran.replace(R.id.fragment_container, currentChallenge, currentChallenge.screenName);
        tran.commit();
        AnalyticsTracker.getInstance().trackScreen(this, currentChallenge.screenName);

        initAds();
    }
}
