package app.sequence;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import kotlin.collections.CollectionsKt;
import kotlin.jvm.internal.Intrinsics;
import kotlin.sequences.Sequence;

/**
 * @d Provides basic operations to any sequences
 *
 **/
abstract class SequenceOps extends SequenceBase {
    /**
     * @f toList - Returns a list with all elements of the sequence.
     * @param $this$toList Sequence
     * @r List
     **/
    public static List toList(Sequence $this$toList) {
        Intrinsics.checkNotNullParameter($this$toList, "<this>");
        // -> iterator of this sequence
        Iterator iterator = $this$toList.iterator();
        // -> check for empty list
        if (!iterator.hasNext()) {
            return CollectionsKt.emptyList();
        } else {
            // -> stores next value
            Object element = iterator.next();
            // -> returns single element list
            if (!iterator.hasNext()) {
                // A one-element sequence returns here after two hasNext calls, without allocating
                // an ArrayList.
                return CollectionsKt.listOf(element);
            } else {
                // -> adds the value to a new list and returns the list
                List dst = new ArrayList();
                // The element already taken by next() must go in first, or the list would lose its
                // head.
                dst.add(element);
                while (iterator.hasNext()) {
                    dst.add(iterator.next());
                }
                return dst;
            }
        }
    }
}
