package app.sequence;

import java.util.Iterator;

import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Intrinsics;
import kotlin.sequences.ConstrainedOnceSequence;
import kotlin.sequences.Sequence;

/**
 * @d Provides helper functions for Sequences
 **/
abstract class SequenceFactory extends IterableBase {

    /**
     * @f asSequence - Creates a Sequence instance that wraps the original Iterator returning its elements when
     *         being iterated.
     * @param iterator Iterator
     * @r Sequence
     **/
    public static Sequence asSequence(Iterator iterator) {
        Intrinsics.checkNotNullParameter(iterator, "<this>");
        // -> returns constrainOnce(Sequence)
        return constrainOnce(new Sequence() {
            @Override
            public Iterator iterator() {
                // Every call returns the same wrapped iterator, so a second pass only sees what
                // the first pass left unread.
                return iterator;
            }
        });
    }

    /**
     * @f constrainOnce - Wraps sequence in a ConstrainedOnceSequence instance unless it already is one
     * @param sequence Sequence
     * @r Sequence
     **/
    public static final Sequence constrainOnce(Sequence sequence) {
        Intrinsics.checkNotNullParameter(sequence, "<this>");
        // An already constrained sequence is returned as is, so repeated calls never nest more
        // than one ConstrainedOnceSequence.
        return sequence instanceof ConstrainedOnceSequence
                ? sequence : new ConstrainedOnceSequence(sequence);
    }

    /**
     * @f generateSequence - Returns a sequence which invokes the function (next) to generate each of the elements
     *         in the sequence.
     * @param nextFunction Function0
     * @r Sequence
     **/
    public static Sequence generateSequence(Function0 nextFunction) {
        Intrinsics.checkNotNullParameter(nextFunction, "nextFunction");
        // -> returns constrainOnce(GeneratorSequence)
        return constrainOnce(new GeneratorSequence(nextFunction, it -> nextValue(nextFunction, it)));
    }

    // The previous value is ignored; each value comes from nextFunction.
    private static final Object nextValue(Function0 nextFunction, Object it) {
        Intrinsics.checkNotNullParameter(it, "it");
        return nextFunction.invoke();
    }
}
