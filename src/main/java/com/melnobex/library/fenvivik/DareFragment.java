package com.melnobex.library.fenvivik;

import android.os.Bundle;
import android.view.View;

import app.fenvivik.SoundManager;
import com.melnobex.truthordarepg.R;

/**
 * Fragment showing a dare; its challenge text comes from ChallengeFactory and its sounds from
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
    protected Challenge getChallenge() {
        return dareChallenge;
    }

    @Override
    protected Challenge getDefaultChallenge() {
        return DareChallenge.createDefault();
    }

    @Override
    protected Challenge createLoader() {
        return ChallengeFactory.instance.getDareChallenge(challenge, dirtiness, getChallengePool().size() + 1,
                ChallengeFactory.settings, tableIndex);
    }

    @Override
    protected void initChallenges() {
        // Three rows of seven sound ids. Row 0 is all zeros; rows 1 and 2 give clapping for the
        // first four columns and the kiss sound for the last three.
        actionTable = new int[][]{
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

        // Placeholder challenge; its id 0 is the value isRecentlyUsed reports as recently used.
        dareChallenge = DareChallenge.createDefault();
        dareChallenge.id = 0;
        dareChallenge.description = getResources().getString(R.string.dummyChallenge);
    }

    @Override
    protected void onPostInit() {
    }

    @Override
    protected boolean isRecentlyUsed(Challenge challenge) {
        // Only id 0 counts as recently used; lastUsed is never consulted here.
        return challenge.id == 0L;
    }

    @Override
    public void onClick(View v) {
    }

}
