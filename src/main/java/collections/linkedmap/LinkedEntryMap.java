package collections.linkedmap;

import java.util.Iterator;
import java.util.Map.Entry;
import java.util.Objects;
import java.util.WeakHashMap;

public class LinkedEntryMap<K, V> implements Iterable<Entry<K, V>> {
    Node<K, V> head;
    private Node<K, V> tail;
    /**
     * Every iterator is registered here to hear about removals. Weak keys let iterators that are
     * no longer referenced be collected without ever being unregistered.
     */
    private final WeakHashMap<RemovalListener<K, V>, Boolean> iterators = new WeakHashMap<>();
    private int count = 0;

    /**
     * Returns an iterator in descending order
     *
     * @return an iterator in descending order
     */
    public Iterator<Entry<K, V>> reverseIterator() {
        RemovalListener<K, V> it = new ReverseIterator<>(tail, head);
        iterators.put(it, false);
        return (Iterator<Entry<K, V>>) it;
    }

    /**
     * Returns the first entry of this collection
     *
     * @return the first entry of this collection
     */
    public Entry<K, V> getHead() {
        return head;
    }

    /**
     * Linear scan from head, O(n); subclasses may replace it with an index lookup.
     */
    protected Node<K, V> findNode(K key) {
        Node<K, V> node = head;
        while (node != null && !node.key.equals(key)) {
            node = node.next;
        }
        return node;
    }

    /**
     * Indicates whether some object is equals to this collection
     *
     * @param o object to compare to this collection
     * @return true, if object is equals to collection, otherwise, false
     */
    @Override
    public boolean equals(Object o) {
        if (o == this) {
            return true;
        } else if (!(o instanceof LinkedEntryMap)) {
            return false;
        }

        LinkedEntryMap<K, V> m = (LinkedEntryMap<K, V>) o;
        if (size() != m.size()) {
            return false;
        }

        // Entries are compared position by position, so the same pairs in a different insertion
        // order are not equal.
        Iterator<Entry<K, V>> i1 = iterator();
        Iterator<Entry<K, V>> i2 = m.iterator();
        while (i1.hasNext() && i2.hasNext()) {
            Entry<K, V> e1 = i1.next();
            Entry<K, V> e2 = i2.next();
            if (!(e1 == null ? e2 == null : e1.equals(e2))) {
                return false;
            }
        }
        return !(i1.hasNext() || i2.hasNext());
    }

    /**
     * Returns an iterator in ascending order that stays valid while entries are removed.
     *
     * @return an iterator in ascending order that stays valid while entries are removed
     */
    public SafeIterator safeIterator() {
        SafeIterator it = new SafeIterator();
        iterators.put(it, false);
        return it;
    }

    /**
     * Returns the last entry of this collection
     *
     * @return the last entry of this collection
     */
    public Entry<K, V> getTail() {
        return tail;
    }

    Node<K, V> addNode(K key, V value) {
        Node<K, V> node = new Node<>(key, value);
        count++;
        Node<K, V> last = tail;
        if (last == null) {
            head = tail = node;
            return head;
        }
        last.next = node;
        node.prev = last;
        tail = node;
        return tail;
    }

    @Override
    public int hashCode() {
        int h = 0;
        Iterator<Entry<K, V>> i = iterator();
        while (i.hasNext()) {
            Entry<K, V> e = i.next();
            // A sum of entry hashes, matching equals for maps that hold the same entries in the
            // same order.
            h += e.hashCode();
        }
        return h;
    }

    /**
     * Associates the specified value with the specified key in this collection. If the collection
     * already contains the key, the existing value is left unchanged.
     *
     * @param key   key with which the specified value is to be associated
     * @param value value to be associated with the specified key
     * @return the value already associated with key, or null if there was no mapping for key
     */
    public V put(K key, V value) {
        Node<K, V> node = findNode(key);
        if (node == null) {
            addNode(key, value);
            return null;
        }
        return node.value;
    }

    /**
     * Returns an iterator.
     *
     * @return an iterator.
     */
    @Override
    public Iterator<Entry<K, V>> iterator() {
        Iterator<Entry<K, V>> it = new ForwardIterator<>(head, tail);
        iterators.put((RemovalListener<K, V>) it, false);
        return it;
    }

    /**
     * Removes the entry for the specified key from this collection.
     *
     * @param key the key whose entry is to be removed
     * @return the value of the removed entry, or null if this collection contains no mapping for the key
     */
    public V remove(K key) {
        Node<K, V> findNode = findNode(key);
        if (findNode == null) {
            return null;
        }
        count--;
        // Listeners are told before the node is unlinked, because they step to its prev or next
        // link, which are cleared below.
        if (!iterators.isEmpty()) {
            for (RemovalListener<K, V> it : iterators.keySet()) {
                it.onNodeRemoved(findNode);
            }
        }
        Node<K, V> findPrev = findNode.prev;
        if (findPrev != null) {
            findPrev.next = findNode.next;
        } else {
            head = findNode.next;
        }
        Node<K, V> findNext = findNode.next;
        if (findNext != null) {
            findNext.prev = findPrev;
        } else {
            tail = findPrev;
        }
        findNode.prev = null;
        findNode.next = null;
        return findNode.value;
    }

    /**
     * Returns the number of entries in this collection.
     *
     * @return the number of entries in this collection
     */
    public int size() {
        return count;
    }

    /**
     * Returns a string representation of this collection
     *
     * @return a string representation of this collection
     */
    @Override
    public String toString() {
        StringBuilder b = new StringBuilder();
        b.append("[");
        Iterator<Entry<K, V>> i = iterator();
        while (i.hasNext()) {
            Entry<K, V> e = i.next();
            b.append(e.toString());
            if (i.hasNext()) {
                b.append(", ");
            }
        }
        b.append("]");
        return b.toString();
    }

    static class Node<K, V> implements Entry<K, V> {
        Node<K, V> next;
        Node<K, V> prev;
        final K key;
        final V value;

        Node(K key, V value) {
            this.key = key;
            this.value = value;
        }

        @Override
        public boolean equals(Object o) {
            if (o == this) {
                return true;
            } else if (!(o instanceof Node)) {
                return false;
            }
            Node<K, V> n = (Node<K, V>) o;
            return Objects.equals(key, n.key) && Objects.equals(value, n.value);
        }

        /**
         * Returns the key corresponding to this entry.
         *
         * @return the key corresponding to this entry.
         */
        public K getKey() {
            return key;
        }

        /**
         * Returns the value corresponding to this entry.
         *
         * @return the value corresponding to this entry.
         */
        public V getValue() {
            return value;
        }

        /**
         * Returns the hash code for this entry.
         *
         * @return returns the hash code for this entry.
         */
        @Override
        public int hashCode() {
            // Key hash XOR value hash, the same combination Map.Entry uses.
            return Objects.hashCode(key) ^ Objects.hashCode(value);
        }

        /**
         * Not supported, entries cannot be modified.
         *
         * @param v new entry value.
         */
        @Override
        public V setValue(V v) {
            // Entries are immutable; key and value are final.
            throw new UnsupportedOperationException("An entry modification is not supported");
        }

        @Override
        public String toString() {
            return key + "=" + value;
        }
    }

    public static abstract class RemovalListener<K, V> {
        abstract void onNodeRemoved(Node<K, V> node);
    }

    static class ForwardIterator<K, V> extends LinkedIterator<K, V> {

        ForwardIterator(Node<K, V> start, Node<K, V> end) {
            super(start, end);
        }

        @Override
        Node<K, V> before(Node<K, V> node) {
            return node.prev;
        }

        @Override
        Node<K, V> after(Node<K, V> node) {
            return node.next;
        }

    }

    /**
     * Walks from tail to head by swapping the roles of prev and next.
     */
    private static class ReverseIterator<K, V> extends LinkedIterator<K, V> {

        ReverseIterator(Node<K, V> start, Node<K, V> end) {
            super(start, end);
        }

        @Override
        Node<K, V> before(Node<K, V> node) {
            return node.next;
        }

        @Override
        Node<K, V> after(Node<K, V> node) {
            return node.prev;
        }

    }

    public class SafeIterator extends RemovalListener<K, V> implements Iterator<Entry<K, V>> {

        private Node<K, V> cursor;
        private boolean unstarted = true;

        SafeIterator() {
        }

        /**
         * The cursor holds the last returned node. If that node is removed, the cursor steps back
         * to its predecessor so the next call continues with the follower; with no predecessor, it
         * restarts from head.
         */
        @Override
        void onNodeRemoved(Node<K, V> node) {
            if (node == cursor) {
                cursor = cursor.prev;
                unstarted = cursor == null;
            }
        }

        @Override
        public Entry<K, V> next() {
            if (unstarted) {
                unstarted = false;
                cursor = head;
            } else {
                cursor = (cursor != null) ? cursor.next : null;
            }
            return cursor;
        }

        @Override
        public boolean hasNext() {
            if (unstarted) {
                return head != null;
            }
            // The cursor's next link is read live, so entries appended after creation are still
            // reached.
            return cursor != null && cursor.next != null;
        }

    }

    private static abstract class LinkedIterator<K, V> extends RemovalListener<K, V> implements Iterator<Entry<K, V>> {

        Node<K, V> end;
        Node<K, V> cursor;

        LinkedIterator(Node<K, V> start, Node<K, V> end) {
            this.end = end;
            this.cursor = start;
        }

        abstract Node<K, V> before(Node<K, V> node);

        abstract Node<K, V> after(Node<K, V> node);

        /**
         * Iteration stops once the cursor reaches end. The bounds come from head and tail at
         * creation time, so entries appended later are not visited by this iterator.
         */
        private Node<K, V> advance() {
            return (cursor == end || end == null) ? null : after(cursor);
        }

        @Override
        public void onNodeRemoved(Node<K, V> node) {
            // If the removed node is both the cursor and the bound, nothing is left to visit.
            if (end == node && node == cursor) {
                cursor = end = null;
            } else {
                // The bound moves back first so that advance() below sees the new end. For
                // example, with A, B, C, a cursor on B and an end on C, removing C moves end to B;
                // next() then returns B and stops.
                if (end == node) {
                    end = before(end);
                }

                // The removed node is still linked here, so after(cursor) yields the node that
                // follows it.
                if (cursor == node) {
                    cursor = advance();
                }
            }
        }

        @Override
        public Entry<K, V> next() {
            Node<K, V> old = cursor;
            cursor = advance();
            return old;
        }

        @Override
        public boolean hasNext() {
            return cursor != null;
        }
    }
}
