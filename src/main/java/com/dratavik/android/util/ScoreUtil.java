package com.dratavik.android.util;

/**
 * Points for a Power Words (vocabulary) activity.
 */
public class ScoreUtil {
    /** Points for answering every question of an activity correctly. */
    private static final int FULL_SCORE = 25;

    /**
     * Points earned with correct right answers out of total questions: a share of FULL_SCORE,
     * rounded, so all right gives 25 and 2 of 5 gives 10. activityId names the activity the
     * counts belong to; the points depend only on the counts.
     */
    public static int determineScore(String activityId, int correct, int total) {
        // Float division keeps the fraction, so 2 of 3 gives 16.67, rounded to 17. With total 0,
        // zero correct gives NaN, which rounds to 0.
        return Math.round((float) FULL_SCORE * correct / total);
    }
}
