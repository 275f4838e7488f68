package app.sequence;

import java.util.Iterator;

import kotlin.Unit;
import kotlin.coroutines.Continuation;
import kotlin.coroutines.intrinsics.IntrinsicsKt;
import kotlin.sequences.Sequence;

/**
 * @d2 Receives values either one at a time or all the elements of an iterator.
 **/
public abstract class SequenceCollector {
    /**
     * @f collect - Hands all elements of the sequence to yieldAll
     * @param sequence Sequence
     * @param $completion Continuation
     * @r the marker from IntrinsicsKt.getCOROUTINE_SUSPENDED() if yieldAll returned it, else Unit
     **/
    public final Object collect(Sequence sequence, Continuation $completion) {
        // -> Passes the Sequence's iterator() to yieldAll.
        Object result = this.yieldAll(sequence.iterator(), $completion);
        // Only the COROUTINE_SUSPENDED result is passed back unchanged. Any other value returned
        // by yieldAll is replaced by Unit.INSTANCE, so callers never see yieldAll's own result.
        if (result == IntrinsicsKt.getCOROUTINE_SUSPENDED()) {
            return result;
        } else {
            return Unit.INSTANCE;
        }
    }

    /**
     * @f yieldValue - Yields a single value
     * @param value Any
     * @param $completion Continuation
     **/
    public abstract Object yieldValue(Object value, Continuation $completion);

    /**
     * @f yieldAll - Yields all elements from the iterator to this collector.
     * @param iterator Iterator
     * @param $completion Continuation
     **/
    public abstract Object yieldAll(Iterator iterator, Continuation $completion);
}
