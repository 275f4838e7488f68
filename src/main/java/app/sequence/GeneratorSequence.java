package app.sequence;

import java.util.Iterator;
import java.util.NoSuchElementException;

import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function1;
import kotlin.sequences.Sequence;

/**
 * Yields the initial value, then each value computed from the one before, up to the first null.
 */
final class GeneratorSequence implements Sequence {
    private final Function0 getInitialValue;
    private final Function1 getNextValue;

    GeneratorSequence(Function0 getInitialValue, Function1 getNextValue) {
        this.getInitialValue = getInitialValue;
        this.getNextValue = getNextValue;
    }

    @Override
    public Iterator iterator() {
        return new Iterator() {
            private Object nextItem;
            // -2: nothing computed yet, -1: next item to compute, 0: ended, 1: next item ready
            private int nextState = -2;

            private void calcNext() {
                nextItem = nextState == -2 ? getInitialValue.invoke() : getNextValue.invoke(nextItem);
                nextState = nextItem == null ? 0 : 1;
            }

            @Override
            public boolean hasNext() {
                if (nextState < 0) calcNext();
                return nextState == 1;
            }

            @Override
            public Object next() {
                if (!hasNext()) throw new NoSuchElementException();
                nextState = -1;
                return nextItem;
            }
        };
    }
}
