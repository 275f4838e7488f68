package app.sequence;

import S1.q_2;
import U1.e_2;
import V1.b_2;

import java.util.Iterator;

/**
 * @d2 Receives values either one at a time or all the elements of an iterator.
 **/
public abstract class SequenceCollector {
    /**
     * @f collect - Hands all elements of the sequence to yieldAll
     * @param sequence Sequence
     * @param $completion e_2
     * @r the marker from b_2.c() if yieldAll returned it, else Unit
     **/
    public final Object collect(Sequence sequence, e_2 $completion) {
        // -> Passes the Sequence's iterator() to yieldAll.
        Object result = this.yieldAll(sequence.iterator(), $completion);
        // Only the b_2.c() result is passed back unchanged. Any other value returned by yieldAll
        // is replaced by q_2.a, so callers never see yieldAll's own result.
        if (result == b_2.c()) {
            return result;
        } else {
            return q_2.a;
        }
    }

    /**
     * @f yieldValue - Yields a single value
     * @param value Any
     * @param $completion e_2
     **/
    public abstract Object yieldValue(Object value, e_2 $completion);

    /**
     * @f yieldAll - Yields all elements from the iterator to this collector.
     * @param iterator Iterator
     * @param $completion e_2
     **/
    public abstract Object yieldAll(Iterator iterator, e_2 $completion);
}
