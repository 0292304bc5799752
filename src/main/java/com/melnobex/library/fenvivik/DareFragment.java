/*
 * Supplies ChallengeFragment with the dare-specific parts: a sound table, a placeholder dare and a
 * lookup for a stored dare. initChallenge builds the placeholder with id 0 and the dummyChallenge
 * string. selectChallenge returns that placeholder, so it is null until initChallenge has run, and
 * isRecentlyUsed treats id 0 as used.
 */
package com.melnobex.library.fenvivik;

import android.os.Bundle;
import android.view.View;

import app.fenvivik.SoundManager;
import com.melnobex.truthordarepg.R;

/**
 * Fragment showing a dare; its challenge text comes from the database and its sounds from
 * SoundManager.
 */
public class DareFragment extends ChallengeFragment implements View.OnClickListener {

    private DareChallenge dareChallenge;

    public static DareFragment newInstance(Bundle bundle) {
        DareFragment dareFragment = new DareFragment();
        dareFragment.setScreenName("ShowDare");
        ChallengeFragment.newInstance(dareFragment, bundle);
        return dareFragment;
    }

    @Override
    protected Challenge selectChallenge() {
        return dareChallenge;
    }

    @Override
    protected Challenge createPreviewChallenge() {
        return DareChallenge.createDefault();
    }

    @Override
    protected Challenge loadStoredChallenge() {
        // Passes getPlayerPool().size() + 1 together with the app-wide isMyChallengesOnly flag and
        // tableIndex.
        return app.database.findDare(player, dirtiness, getPlayerPool().size() + 1,
                app.isMyChallengesOnly, tableIndex);
    }

    @Override
    protected void initChallenge() {
        // Three rows of seven ids. Row 0 is all zeros, and rows 1 and 2 are identical, with
        // clapping in the first four columns and kiss in the last three. SoundManager.instance is
        // dereferenced here, so it must already exist.
        soundTable = new int[][]{
                {0, 0, 0, 0, 0, 0, 0},
                {SoundManager.instance.clappingSoundId, SoundManager.instance.clappingSoundId,
                        SoundManager.instance.clappingSoundId, SoundManager.instance.clappingSoundId,
                        SoundManager.instance.kissSoundId, SoundManager.instance.kissSoundId,
                        SoundManager.instance.kissSoundId},
                {SoundManager.instance.clappingSoundId, SoundManager.instance.clappingSoundId,
                        SoundManager.instance.clappingSoundId, SoundManager.instance.clappingSoundId,
                        SoundManager.instance.kissSoundId, SoundManager.instance.kissSoundId,
                        SoundManager.instance.kissSoundId}
        };

        dareChallenge = DareChallenge.createDefault();
        dareChallenge.id = 0;
        dareChallenge.description = getResources().getString(R.string.dummyChallenge);
    }

    @Override
    protected void initViews() {
    }

    @Override
    protected boolean isRecentlyUsed(Challenge challenge) {
        // The placeholder from initChallenge has id 0, so it counts as recently used.
        return challenge.id == 0L;
    }

    @Override
    public void onClick(View v) {
    }

}
