package com.melnobex.library.fenvivik;

import android.graphics.Bitmap;

import java.util.ArrayList;

public class Question {

	public static enum Orientation {
		STRAIGHT, GAY, BI
	}

	/**
	 * TYPE_FORCED_TRUTH has the same value, 1, as TYPE_TRUTH, so the choice history cannot tell a
	 * forced truth from a plain truth value.
	 */
	public static final Integer TYPE_TRUTH = 1;
	public static final Integer TYPE_BOTH = 2;
	public static final Integer TYPE_DARE = 0;
	public static final Integer TYPE_FORCED_TRUTH = TYPE_TRUTH;
	
	long questionId = -1;
	String name = "";
	int gender = TYPE_TRUTH;
	long lastUsed = -1;
	boolean enabled = true;
	boolean selected = false;
	int gamesWon = 0;
	String imagePath = "";
	Bitmap image = null;
	Orientation orientation = Orientation.STRAIGHT;
	private int score = 0;
	ArrayList<Question> partners = new ArrayList<Question>();

	ArrayList<Long> shownChallenges = new ArrayList<Long>();
	ArrayList<Long> finishedChallenges = new ArrayList<Long>();

	// Recorded choices, oldest first: TYPE_DARE or TYPE_FORCED_TRUTH.
	private ArrayList<Integer> choiceHistory = new ArrayList<Integer>();

	public Question(String name, int gender) {
		this.name = name;
		this.gender = gender;
	}

	/**
	 * Adds a choice to the choice history.
	 */
	private void recordChoice(Integer choice) {
		choiceHistory.add(choice);
	}

	public int addScore(int amount) {
		score += amount;
		return score;
	}

	/**
	 * Retrieves the last N choices.
	 * 
	 * @param length
	 *            Length of N to retrieve.
	 * @return The last N choices, or null if fewer were recorded.
	 */
	public Integer[] getRecentChoices(int length) {
		Integer[] ret = null;

		// A negative length passes this test, and then the array allocation throws
		// NegativeArraySizeException.
		if (choiceHistory.size() >= length) {
			// There are enough results to retrieve
			ret = new Integer[length];
			// With history [0, 1, 0, 0] and length 2, offset is 2 and the result is [0, 0], still
			// oldest first.
			int offset = choiceHistory.size() - length;
			for (int i = 0; i < length; ++i) {
				ret[i] = choiceHistory.get(offset + i);
			}
		}

		return ret;
	}

	/**
	 * @return The overall question score.
	 */
	public int getScore() {
		return score;
	}

	public void addFinishedChallenge(Challenge challenge) {
		finishedChallenges.add(challenge.challengeId);

		// Only finished challenges feed the choice history. A DefaultChallenge counts as TYPE_DARE and
		// any other challenge as TYPE_FORCED_TRUTH.
		recordChoice(challenge instanceof DefaultChallenge ? TYPE_DARE : TYPE_FORCED_TRUTH);
	}

	@Override
	public boolean equals(Object o) {
		if (o instanceof Question) {

			Question q = (Question) o;
			return q.name.equalsIgnoreCase(name);
		}
		return false;
	}

	/**
	 * Matches equals: names that differ only in case give the same hash.
	 */
	@Override
	public int hashCode() {
		int h = 0;
		for (char c : name.toCharArray())
			h = 31 * h + Character.toLowerCase(Character.toUpperCase(c));
		return h;
	}

	public void resetScore() {
		score = 0;
	}

	public void setScore(int score) {
		this.score = score;
	}

	public int subtractScore(int amount) {
		score -= amount;
		return score;
	}

	public void addShownChallenge(Challenge challenge) {
		shownChallenges.add(challenge.challengeId);
	}
	
	@Override
	public String toString() {
		return String.format("%s %s %s %s", questionId, name, gender, lastUsed);
	}

	/**
	 * The lists are shared, not copied, so history or link changes on either object show on both.
	 * imagePath is not copied and keeps its default.
	 */
	public Question(Question q) {
		this.questionId = q.questionId;
		this.name = q.name;
		this.gender = q.gender;
		this.lastUsed = q.lastUsed;
		this.enabled = q.enabled;
		this.selected = q.selected;
		this.gamesWon = q.gamesWon;
		this.image = q.image;
		this.orientation = q.orientation;
		this.score = q.score;
		this.partners = q.partners;
		this.shownChallenges = q.shownChallenges;
		this.finishedChallenges = q.finishedChallenges;
		this.choiceHistory = q.choiceHistory;
	}
}
