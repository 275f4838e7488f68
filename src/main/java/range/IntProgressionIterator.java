/*
 * Iterates an arithmetic progression from first toward last by a fixed step, yielding ints without
 * boxing. Whether any elements exist is decided once, in the constructor; after that, nextInt and
 * hasNext share only the next value and an availability flag.
 */
package range;

import kotlin.collections.IntIterator;

import java.util.NoSuchElementException;

public final class IntProgressionIterator extends IntIterator {
    private final int end;
    private boolean nextAvailable;
    private int next;
    private final int step;

    public IntProgressionIterator(int first, int last, int step) {
        boolean hasElements = true;
        this.step = step;
        this.end = last;
        // A positive step needs first <= last. Any other step needs first >= last, so a step of 0
        // with first < last is empty.
        if (step > 0 ? first > last : first < last) {
            hasElements = false;
        }
        this.nextAvailable = hasElements;
        // An empty progression parks next on end with the flag cleared, so the first nextInt call
        // throws.
        this.next = !hasElements ? this.end : first;
    }

    // Returns the current element; reaching the end element clears the availability flag.
    @Override
    public int nextInt() {
        int value = this.next;
        // Iteration ends only when next equals end exactly, so last must lie a whole number of
        // steps from first. Example: 1, 5, step 2 yields 1, 3, then 5, which clears the flag; one
        // more call throws.
        if (value != this.end) {
            this.next += this.step;
        } else if (this.nextAvailable) {
            this.nextAvailable = false;
        } else {
            throw new NoSuchElementException();
        }
        return value;
    }

    @Override
    public boolean hasNext() {
        return this.nextAvailable;
    }
}
