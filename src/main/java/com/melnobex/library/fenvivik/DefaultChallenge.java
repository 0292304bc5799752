/*
 * A Challenge subclass with no added state; createDefault builds one with the values
 * Challenge.reset assigns, plus a weight of 1.
 */
package com.melnobex.library.fenvivik;

import java.util.Date;

public class DefaultChallenge extends Challenge {

    /**
     * Takes id and challengeId as int, widened to the long fields of Challenge.
     */
    public DefaultChallenge(int ID, String desc, int dirty, int minPlayer, int gender, Date lastPlayed, boolean isCustomChallange,
                            boolean isActiveChallange, int challengeId, String pack, int orientation, float weight, String parseId,
                            Date lastModified) {
        super(ID, desc, dirty, minPlayer, gender, lastPlayed, isCustomChallange, isActiveChallange, challengeId, pack, orientation,
                weight, parseId, lastModified);
    }

    public DefaultChallenge(Challenge challenge) {
        super(challenge);
    }

    public static DefaultChallenge createDefault() {
        return new DefaultChallenge(1, "", 1, 2, 0, new Date(0), false, true, 0, "", 0,
                1, "", new Date(0));
    }
}
