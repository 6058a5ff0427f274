/*
 * Every method has an empty body, so the game's reports of shares, failures, results, game starts,
 * levels and sources record nothing and return at once.
 */
package se.rx.imageine;

/**
 * Stand-in for the analytics service: the calls the game makes, sending nothing anywhere.
 */
public class AnalyticsTracker {

    public void trackShare(boolean success) {
    }

    public void recordFailure(int pack, int level, int mode, int difficulty, String reason) {
    }

    public void recordResult(int pack, int level, int mode, int difficulty, int score, int visits) {
    }

    public void logGameStart(String game, int mode, int world, int level, int size, String option) {
    }

    public void trackLevel(int pack, int level, int challenge, int difficulty) {
    }

    public void trackSource(String source) {
    }
}
