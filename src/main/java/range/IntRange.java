/*
 * Represents an inclusive int range with step 1 on top of IntProgression, and gives it value
 * semantics. All empty ranges count as equal and share one hash code, whatever their bounds.
 */
package range;

import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.ranges.IntProgression;

public final class IntRange extends IntProgression {
    public static final Companion Companion = new Companion(null);
    /**
     * 1..0 is empty because first > last.
     */
    private static final IntRange EMPTY = new IntRange(1, 0);

    public static final class Companion {
        /**
         * Ignores the marker argument and delegates to the private constructor.
         */
        public Companion(DefaultConstructorMarker marker) {
            this();
        }

        private Companion() {
        }
    }

    public IntRange(int start, int endInclusive) {
        super(start, endInclusive, 1);
    }

    @Override
    public boolean equals(Object obj) {
        if (obj instanceof IntRange) {
            // Two non-empty ranges are equal when their bounds match. An empty range equals any
            // other empty range, so 3..2 equals 1..0.
            if (!isEmpty()) {
                IntProgression intProgression = (IntRange) obj;
                if (!(getFirst() == intProgression.getFirst() && getLast() == intProgression.getLast())) {
                    return false;
                }
            } else if (!((IntRange) obj).isEmpty()) {
                return false;
            }
            return true;
        }
        return false;
    }

    @Override
    public int hashCode() {
        // Empty ranges all hash to -1 to agree with equals. Otherwise, for example, 2..5 hashes to
        // 2*31+5 = 67.
        return isEmpty() ? -1 : (getFirst() * 31) + getLast();
    }

    @Override
    public boolean isEmpty() {
        return getFirst() > getLast();
    }

    @Override
    public String toString() {
        // Prints the raw bounds even for empty ranges, so EMPTY prints "1..0".
        return getFirst() + ".." + getLast();
    }
}
