package app.sequence;

import d2.a_2;
import e2.l_2;

import java.util.Iterator;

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
        l_2.e(iterator, "<this>");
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
     * @f constrainOnce - Wraps sequence in a ConstrainedSequence instance unless it already is one
     * @param sequence Sequence
     * @r Sequence
     **/
    public static final Sequence constrainOnce(Sequence sequence) {
        l_2.e(sequence, "<this>");
        // An already constrained sequence is returned as is, so repeated calls never nest more
        // than one ConstrainedSequence.
        return sequence instanceof ConstrainedSequence
                ? sequence : new ConstrainedSequence(sequence);
    }

    /**
     * @f generateSequence - Returns a sequence which invokes the function (next) to generate each of the elements
     *         in the sequence.
     * @param nextFunction a_2
     * @r Sequence
     **/
    public static Sequence generateSequence(a_2 nextFunction) {
        l_2.e(nextFunction, "nextFunction");
        // -> returns constrainOnce(GeneratorSequence)
        return constrainOnce(new GeneratorSequence(nextFunction, it -> nextValue(nextFunction, it)));
    }

    // The previous value is ignored; each value comes from nextFunction.
    private static final Object nextValue(a_2 nextFunction, Object it) {
        l_2.e(it, "it");
        return nextFunction.a();
    }
}
