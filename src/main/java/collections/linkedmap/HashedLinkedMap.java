package collections.linkedmap;

import java.util.HashMap;
import java.util.Map.Entry;

public class HashedLinkedMap<K, V> extends LinkedEntryMap<K, V> {
    private final HashMap<K, Node<K, V>> index = new HashMap<>();

    /**
     * Returns true if this collection contains an element
     * that is equal (by equals) to the specified object.
     * <p>
     * Average case: O(1)
     *
     * @param key key to check
     * @return true, if an element with same key contained otherwise, false
     */
    public boolean contains(K key) {
        return index.containsKey(key);
    }

    @Override
    protected Node<K, V> findNode(K key) {
        return index.get(key);
    }

    @Override
    public V put(K key, V value) {
        final Node<K, V> node = findNode(key);
        // An existing key keeps its old value; the new value is dropped and the stored one is
        // returned.
        if (node != null) {
            return node.value;
        }
        // addNode returns the appended node, so the index and the list always hold the same node
        // objects.
        index.put(key, addNode(key, value));
        return null;
    }

    @Override
    public V remove(K key) {
        V result = super.remove(key);
        // Must run after super.remove, which finds the node through findNode and therefore through
        // this index; removing the key first would leave the node linked in the list.
        index.remove(key);
        return result;
    }

    /**
     * Returns the {@link java.util.Map.Entry} object that precedes the entry with the specified key,
     * or null if the key is absent or its entry is the first one
     *
     * @param key key to find
     * @return the {@link java.util.Map.Entry} object preceding the entry with the specified key, or null
     */
    public Entry<K, V> getEntry(K key) {
        if (contains(key)) {
            return index.get(key).prev;
        }
        return null;
    }
}
