/*
 * Supplies ChallengeFragment with the truth-specific parts: a sound table, a placeholder truth and
 * a lookup for a stored truth. initChallenge builds the placeholder with id 0 and the
 * dummyChallenge string. selectChallenge returns that placeholder, so it is null until
 * initChallenge has run, and isRecentlyUsed treats id 0 as used.
 */
package com.melnobex.library.fenvivik;

import android.os.Bundle;
import android.view.View;

import app.fenvivik.SoundManager;
import com.melnobex.truthordarepg.R;

/**
 * Fragment showing a truth; its challenge text comes from the database and its sounds from
 * SoundManager.
 */
public class TruthFragment extends ChallengeFragment implements View.OnClickListener {

    private DefaultChallenge truthChallenge;

    public static TruthFragment newInstance(Bundle bundle) {
        TruthFragment truthFragment = new TruthFragment();
        truthFragment.setScreenName("ShowTruth");
        ChallengeFragment.newInstance(truthFragment, bundle);
        return truthFragment;
    }

    @Override
    protected Challenge selectChallenge() {
        return truthChallenge;
    }

    @Override
    protected Challenge createPreviewChallenge() {
        return DefaultChallenge.createDefault();
    }

    @Override
    protected Challenge loadStoredChallenge() {
        // Passes getPlayerPool().size() + 1 together with the app-wide isMyChallengesOnly flag and
        // tableIndex.
        return app.database.findTruth(player, dirtiness, getPlayerPool().size() + 1,
                app.isMyChallengesOnly, tableIndex);
    }

    @Override
    protected void initChallenge() {
        // Three rows of seven ids. Row 0 is all zeros, and rows 1 and 2 are identical, with
        // drumroll in the first four columns and surprised in the last three.
        // SoundManager.instance is dereferenced here, so it must already exist.
        soundTable = new int[][]{
                {0, 0, 0, 0, 0, 0, 0},
                {SoundManager.instance.drumrollSoundId, SoundManager.instance.drumrollSoundId,
                        SoundManager.instance.drumrollSoundId, SoundManager.instance.drumrollSoundId,
                        SoundManager.instance.surprisedSoundId, SoundManager.instance.surprisedSoundId,
                        SoundManager.instance.surprisedSoundId},
                {SoundManager.instance.drumrollSoundId, SoundManager.instance.drumrollSoundId,
                        SoundManager.instance.drumrollSoundId, SoundManager.instance.drumrollSoundId,
                        SoundManager.instance.surprisedSoundId, SoundManager.instance.surprisedSoundId,
                        SoundManager.instance.surprisedSoundId}
        };

        truthChallenge = DefaultChallenge.createDefault();
        truthChallenge.id = 0;
        truthChallenge.description = getResources().getString(R.string.dummyChallenge);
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
