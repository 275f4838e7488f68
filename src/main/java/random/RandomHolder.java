package random;

import java.util.Random;

/**
 * Gives each thread its own java.util.Random, made on the thread's first get().
 */
final class RandomHolder extends ThreadLocal<Random> {
    @Override
    protected Random initialValue() {
        return new Random();
    }
}
