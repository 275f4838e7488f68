/*
 * Static int and long helpers for comparing values and building a descending progression.
 */
package range;

import kotlin.ranges.IntProgression;

abstract class RangesKt extends RangeBase{

    public static int max(int a, int b){
        // On a tie either argument is the same value, so it does not matter which is returned.
        return a < b ? b : a;
    }

    public static int min(int a, int b){
        return a > b ? b : a;
    }

    public static long minLong(long a, long b){
        return a > b ? b : a;
    }

    public static IntProgression downTo(int from, int to) {
        // Steps by -1 from from down to to, inclusive: downTo(5, 2) gives 5, 4, 3, 2, and
        // downTo(2, 5) is empty.
        return IntProgression.Companion.fromClosedRange(from, to, -1);
    }
}
