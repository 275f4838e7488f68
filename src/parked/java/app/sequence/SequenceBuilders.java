package app.sequence;

import d2.p_2;
import e2.l_2;
import V1.b_2;

import java.util.Iterator;

/**
 * @d Base class to initialize sequence builders
 *
 **/
abstract class SequenceBuilders {

    /**
     * @f iterator2 - Creates an iterator that runs the block to produce its elements.
     * @param block p_2
     * @r Iterator
     **/
    public static final Iterator iterator2(p_2 block) {
        l_2.e(block, "block");
        // -> instance_variable SequenceBuilderImpl
        SequenceBuilderImpl iterator = new SequenceBuilderImpl();
        // -> the iterator is passed as both the block's receiver and its completion
        iterator.setNextStep(b_2.a(block, iterator, iterator));
        // -> return Iterator
        return iterator;
    }

    /**
     * @f sequence - Creates a sequence that will start the block every time the Sequence.iterator is invoked
     *         in order to emit values from a new iterator instance.
     * @param block p_2
     * @r Sequence
     **/
    public static Sequence sequence(p_2 block) {
        l_2.e(block, "block");
        // -> Create a new Sequence instance whose iterator runs the block
        return new Sequence() {
            // -> returns Iterator
            @Override
            public Iterator iterator() {
                // Each iterator() call builds a new iterator2, so every pass runs the block again
                // from the start and iterators never share state.
                return iterator2(block);
            }
        };
    }
}
