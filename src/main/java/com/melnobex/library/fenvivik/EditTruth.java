package com.melnobex.library.fenvivik;

import com.melnobex.truthordarepg.R;

/**
 * Truth variant of EditChallenge, backed by DefaultChallenge rather than a truth-specific type.
 */
public class EditTruth extends EditChallenge {
    @Override
    protected Challenge createChallenge() {
        return DefaultChallenge.createDefault();
    }

    @Override
    protected Challenge loadChallenge() {
        // findChallengeById receives a fresh default DefaultChallenge and the id. A null result is
        // passed through, and any hit is rewrapped as a DefaultChallenge.
        Challenge c = app.database.findChallengeById(DefaultChallenge.createDefault(), challengeId);
        return c == null ? null : new DefaultChallenge(c);
    }

    @Override
    protected int getTitleRes() {
        return R.string.truth;
    }

    @Override
    protected int getHintRes() {
        return R.string.addTruth;
    }

    @Override
    protected boolean isTruth() {
        return true;
    }

    @Override
    protected int getDeleteMessageRes() {
        return R.string.dlgConfirmDeleteMsgTruth;
    }
}
