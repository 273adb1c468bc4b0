package com.dratavik.android.util;

import java.util.Random;

/**
 * Random numbers.
 */
public class RandomUtil {
    private static final Random mRandom = new Random();

    /** A random int from min (inclusive) to max (exclusive). */
    public static int grandInt(int min, int max) {
        // max must be greater than min, since nextInt needs a positive bound. For example, (3, 7)
        // gives 3 to 6.
        return min + mRandom.nextInt(max - min);
    }
}
