/*
 * A Challenge subtype that adds no fields or behaviour. Other code tells it apart with instanceof
 * checks to choose dare handling. It is built either from full field values or by copying another
 * Challenge.
 */
package com.melnobex.library.fenvivik;

import java.util.Date;

public class DareChallenge extends Challenge {


	/**
	 * Builds a type-marker instance with fixed field values (empty strings, epoch dates, active,
	 * not custom). Callers use it to pick the dare kind of a query or adapter.
	 */
	public static DareChallenge createDefault() {
		return new DareChallenge(1, "", 1, 2, 0, new Date(0L), false, true, 0, "", 0, 1, "", new Date(0));
	}

	public DareChallenge(int id, String description, int dirtiness, int minPeople, int gender, Date lastUsed, boolean isCustom,
			boolean isActive, int challengeId, String pack, int orientation, float weight, String parseId, Date lastModified) {
		super(id, description, dirtiness, minPeople, gender, lastUsed, isCustom, isActive, challengeId, pack, orientation, weight, parseId, lastModified);
	}
	
	public DareChallenge(Challenge challenge) {
		super(challenge);
	}

}
