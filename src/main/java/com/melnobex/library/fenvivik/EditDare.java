package com.melnobex.library.fenvivik;

import com.melnobex.truthordarepg.R;

/**
 * Dare variant of EditChallenge. Its resources and isTruth() differ from EditTruth.
 */
public class EditDare extends EditChallenge {
    @Override
    protected Challenge createChallenge() {
        return DareChallenge.createDefault();
    }

    @Override
    protected Challenge loadChallenge() {
        // findChallengeById receives a fresh default DareChallenge and the id. A null result is passed
        // through, and any hit is rewrapped as a DareChallenge.
        Challenge c = app.database.findChallengeById(DareChallenge.createDefault(), challengeId);
        return c == null ? null : new DareChallenge(c);
    }

    @Override
    protected int getTitleRes() {
        return R.string.dare;
    }

    @Override
    protected int getHintRes() {
        return R.string.addDare;
    }

    @Override
    protected boolean isTruth() {
        return false;
    }

    @Override
    protected int getDeleteMessageRes() {
        return R.string.dlgConfirmDeleteMsgDare;
    }
}
