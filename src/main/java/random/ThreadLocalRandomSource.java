/*
 * Supplies the Random that AbstractRandomSource draws from, taken from a per-instance
 * RandomHolder, and throws NullPointerException if the holder returns null.
 */
package random;

import java.util.Random;

import kotlin.jvm.internal.Intrinsics;

public final class ThreadLocalRandomSource extends AbstractRandomSource {
    private final RandomHolder randomHolder;

    public ThreadLocalRandomSource() {
        super();
        this.randomHolder = new RandomHolder();
    }

    @Override  // random.AbstractRandomSource
    public Random getRandom() {
        Object value = this.randomHolder.get();
        Intrinsics.checkNotNullExpressionValue(value, "get(...)");
        return (Random)value;
    }
}
