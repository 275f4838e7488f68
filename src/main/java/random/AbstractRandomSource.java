package random;

import java.util.Random;

/**
 * A RandomSource that takes its ints from the java.util.Random a subclass supplies.
 */
public abstract class AbstractRandomSource extends RandomSource {
    public abstract Random getRandom();

    @Override
    public int nextInt() {
        return getRandom().nextInt();
    }

    @Override
    public int nextIntBounded(int bound) {
        return getRandom().nextInt(bound);
    }
}
