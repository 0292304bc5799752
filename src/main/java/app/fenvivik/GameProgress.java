/*
 * Counts game progress and turns each finished challenge into a Milestone. advance() bumps the
 * counters, reports a round when completedCount reaches a multiple of the QuestionStore size, and
 * a level when challengesInLevel reaches that size times application.numDaresPerLevel, upgraded to
 * EscalateDirtiness when the current preset's next() returns true. Per-question scores held in
 * QuestionStore back hasAnyProgress, findLeader and resetRounds. setApplication must run before
 * advance, which reads the application.
 */
package app.fenvivik;

import com.melnobex.library.fenvivik.Question;
import com.melnobex.library.fenvivik.QuestionStore;
import com.melnobex.library.fenvivik.FenviVikApplication;

public class GameProgress {

    public static GameProgress instance = new GameProgress();

    public int completedCount;
    public int challengesInLevel;
    public int roundsCompleted;
    public int gamesCompleted;
    private FenviVikApplication application;

    public void setApplication(FenviVikApplication application) {
        this.application = application;
    }

    public boolean isGameOver() {
        // The number of questions is passed in as numPlayers: 1 to 3 questions give 10 rounds, any
        // other size gives 7.
        int maxRounds = getRoundsPerGame(QuestionStore.INSTANCE.size());
        return instance.roundsCompleted >= maxRounds;
    }

    public boolean hasAnyProgress() {
        for (Question question : QuestionStore.INSTANCE.getQuestions()) {
            if (question.getScore() != 0) {
                return true;
            }
        }
        return false;
    }

    /**
     * gamesCompleted is left as it is; question scores are cleared through resetRounds.
     */
    public void reset() {
        this.completedCount = 0;
        this.challengesInLevel = 0;
        this.roundsCompleted = 0;

        resetRounds();
    }

    public void resetRounds() {
        for (Question question : QuestionStore.INSTANCE.getQuestions()) {
            question.resetScore();
        }
    }

    public int getRoundsPerGame(int numPlayers) {
        int maxRounds;
        // Zero, negative counts and anything from 4 up all take the 7-round branch.
        if (numPlayers == 1 || numPlayers == 2 || numPlayers == 3) {
            maxRounds = 10;
        } else {
            maxRounds = 7;
        }
        return maxRounds;
    }

    public Question findLeader() {
        if (QuestionStore.INSTANCE.isEmpty()) {
            return null;
        }

        boolean isTie = false;
        // Placeholder with the lowest possible score, so the first real question with any higher
        // score replaces it.
        Question best = new Question("dummy", Question.TYPE_TRUTH);
        best.setScore(Integer.MIN_VALUE);

        for (Question item : QuestionStore.INSTANCE.getQuestions()) {
            if (item.getScore() > best.getScore()) {
                best = item;
                // a new best score clears any earlier tie
                isTie = false;
            } else if (item.getScore() == best.getScore()) {
                isTie = true;
            }
        }
        // Ties count only against the current best: scores 3, 5, 5 end tied at 5 and return null,
        // while 5, 5, 7 end with 7 untied and return that question.
        return isTie ? null : best;
    }

    public Milestone advance() {
        Milestone milestone = Milestone.ChallengeComplete;
        completedCount++;
        challengesInLevel++;

        // check if reached milestone (round)
        boolean roundCompleted = completedCount % QuestionStore.INSTANCE.size() == 0;

        // The store must be non-empty when advance runs, since its size is the divisor above; with
        // 5 questions the 5th, 10th and 15th advances complete rounds.
        if (roundCompleted) {
            roundsCompleted++;
            milestone = Milestone.RoundComplete;
        }

        // check if level up because it is a multiple of the round count * extras count
        boolean levelCompleted = application.numDaresPerLevel > 0 && challengesInLevel % (QuestionStore.INSTANCE.size() * application.numDaresPerLevel) == 0;

        // The numDaresPerLevel > 0 check avoids a zero divisor and turns levels off; with 4
        // questions and 2 per level, every 8th challenge completes a level and resets
        // challengesInLevel to 0.
        if (levelCompleted) {
            milestone = Milestone.LevelComplete;
            challengesInLevel = 0;

            // next() is called once per finished level; returning true upgrades LevelComplete to
            // EscalateDirtiness.
            if (application.currentPreset().next()) {
                // Escalate dirtiness.
                milestone = Milestone.EscalateDirtiness;
            }
        }

        // Later checks overwrite earlier ones, so only the highest milestone is reported, although
        // roundsCompleted still grows when a round and a level end on the same call.
        return milestone;
    }

    public enum Milestone {
        ChallengeComplete, RoundComplete, LevelComplete, EscalateDirtiness
    }
}
