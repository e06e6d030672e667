// Stand-in for LazyLib's math helpers: a random number within a range.
package org.lazywizard.lazylib;

import java.util.Random;

public class MathUtils {
    private static final Random RANDOM = new Random();

    public static float getRandomNumberInRange(float min, float max) {
        return min + RANDOM.nextFloat() * (max - min);
    }
}
