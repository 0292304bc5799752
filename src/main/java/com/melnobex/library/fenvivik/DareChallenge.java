package com.melnobex.library.fenvivik;

import java.util.Date;

public class DareChallenge extends Challenge {


	public static DareChallenge createDefault() {
		return new DareChallenge(1, "", 1, 2, 0, new Date(0L), false, true, 0, "", 0, 1, "", new Date(0));
	}

	public DareChallenge(int id, String description, int dirtiness, int minPopulation, int gender, Date lastTimePlayed, boolean isCustom,
			boolean isActive, int orientation, String pack, int originalId, float weight, String originalAuthor, Date date) {
		super(id, description, dirtiness, minPopulation, gender, lastTimePlayed, isCustom, isActive, orientation, pack, originalId, weight, originalAuthor, date);
	}
	
	public DareChallenge(Challenge challenge) {
		super(challenge);
	}

}
