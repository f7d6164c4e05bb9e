/*
 * Keeps key-value pairs in a doubly linked list in insertion order, finds keys by linear scan, and
 * lets entries be removed during iteration. Every iterator it hands out is registered as a
 * NodeRemovalListener in a WeakHashMap. remove notifies all of them before unlinking the node, so
 * each can move its position off that node. Ascending and descending iterators stop at the node
 * that was last when they were created, while the iterator from iteratorWithAdditions follows next
 * links lazily and so also reaches entries appended later.
 */
package util.collections;

import java.util.Iterator;
import java.util.Map;
import java.util.Map.Entry;
import java.util.WeakHashMap;

public class SafeIterableMap<K, V> implements Iterable<Map.Entry<K, V>> {

    /**
     * cursor is the next node to return and stop is the last one; subclasses set the direction by
     * defining stepForward and stepBack.
     */
    private static abstract class NodeIterator<K, V> implements Iterator<Entry<K, V>>,
            NodeRemovalListener<K, V> {

        ListNode<K, V> cursor;
        ListNode<K, V> stop;

        NodeIterator(ListNode<K, V> start, ListNode<K, V> expectedEnd) {
            stop = expectedEnd;
            cursor = start;
        }

        abstract ListNode<K, V> stepBack(ListNode<K, V> node);
        abstract ListNode<K, V> stepForward(ListNode<K, V> node);

        private ListNode<K, V> advanceCursor() {
            // Returns null once the node just returned was stop, ending iteration even if later
            // nodes exist.
            if (cursor != stop && stop != null) {
                return stepForward(cursor);
            }
            return null;
        }

        @Override
        public void onNodeRemoved(ListNode<K, V> node) {
            // Removing a node that is both cursor and stop ends iteration.
            if (stop == node && node == cursor) {
                cursor = null;
                stop = null;
            }

            // The removed node's links are still intact here, since remove notifies before
            // unlinking. Example with A, B, C, cursor B and stop C: removing C moves stop back to
            // B, so next returns B and then hasNext is false.
            if (stop == node) {
                stop = stepBack(stop);
            }

            if (cursor == node) {
                // A removed cursor moves to its successor in the iteration direction.
                cursor = advanceCursor();
            }
        }

        @Override
        public Entry<K, V> next() {
            final ListNode<K, V> result = cursor;
            cursor = advanceCursor();
            return result;
        }

        @Override
        public boolean hasNext() {
            return cursor != null;
        }
    }

    /**
     * Walks from tail to head by swapping the meaning of next and prev.
     */
    private static class DescendingIterator<K, V> extends NodeIterator<K, V> {

        DescendingIterator(ListNode<K, V> start, ListNode<K, V> expectedEnd) {
            super(start, expectedEnd);
        }

        @Override
        ListNode<K, V> stepBack(ListNode<K, V> node) {
            return node.next;
        }

        @Override
        ListNode<K, V> stepForward(ListNode<K, V> node) {
            return node.prev;
        }
    }

    static class AscendingIterator<K, V> extends NodeIterator<K, V> {
        AscendingIterator(ListNode<K, V> start, ListNode<K, V> expectedEnd) {
            super(start, expectedEnd);
        }

        @Override
        ListNode<K, V> stepBack(ListNode<K, V> node) {
            return node.prev;
        }

        @Override
        ListNode<K, V> stepForward(ListNode<K, V> node) {
            return node.next;
        }
    }

    /**
     * Tracks the last returned node rather than the next one, and reads its next link only when
     * asked, so nodes appended after creation are visited.
     */
    private class ForwardIterator implements Iterator<Entry<K, V>>, NodeRemovalListener<K, V> {

        private ListNode<K, V> nextNode;
        private boolean beforeStart = true;

        ForwardIterator() {

        }

        @Override
        public void onNodeRemoved(ListNode<K, V> node) {
            if (node == nextNode) {
                // If the last returned node is removed, step back to its predecessor so the
                // following next() lands on the removed node's successor; removing the head this
                // way restarts from the new head.
                nextNode = nextNode.prev;
                beforeStart = nextNode == null;
            }
        }

        @Override
        public Entry<K, V> next() {
            if (beforeStart) {
                beforeStart = false;
                nextNode = head;
            } else {
                nextNode = nextNode != null ? nextNode.next : null;
            }

            return nextNode;
        }

        @Override
        public boolean hasNext() {
            if (beforeStart) {
                return head != null;
            } else {
                // False while no next link exists; appending a node later turns it true again.
                return nextNode != null && nextNode.next != null;
            }
        }
    }

    interface NodeRemovalListener<K, V> {
        void onNodeRemoved(ListNode<K, V> node);
    }

    static class ListNode<K, V> implements Entry<K, V> {

        final K key;
        final V value;

        ListNode<K, V> next;
        ListNode<K, V> prev;

        ListNode(K key, V value) {
            this.key = key;
            this.value = value;
        }

        @Override
        public boolean equals(Object obj) {
            if (obj == this) {
                return true;
            }
            if (!(obj instanceof ListNode)) {
                return false;
            }
            ListNode entry = (ListNode) obj;
            // Entries are equal when both key and value are equal, regardless of their links.
            return key.equals(entry.key) && value.equals(entry.value);
        }

        @Override
        public K getKey() {
            return key;
        }

        @Override
        public V getValue() {
            return value;
        }

        @Override
        public V setValue(V s) {
            throw new UnsupportedOperationException("An entry modification is not supported");
        }

        @Override
        public int hashCode() {
            // Same formula Map.Entry specifies: key hash XOR value hash.
            return key.hashCode() ^ value.hashCode();
        }

        @Override
        public String toString() {
            return key + "=" + value;
        }
    }

    ListNode<K, V> head;
    private ListNode<K, V> tail;
    /**
     * Weak keys let iterators that are no longer referenced drop out without explicit
     * unregistering; only the keys are read.
     */
    private WeakHashMap<NodeRemovalListener<K, V>, Boolean> iterators = new WeakHashMap<>();
    private int count = 0;

    /**
     * Linear scan from head using key.equals; returns null when no node matches.
     */
    protected ListNode<K, V> find(K key) {
        ListNode<K, V> node = head;
        while (node != null) {
            if (node.key.equals(key)) {
                break;
            }
            node = node.next;
        }
        return node;
    }

    @Override
    public Iterator<Entry<K, V>> iterator() {
        AscendingIterator<K, V> iterator = new AscendingIterator<>(head, tail);
        iterators.put(iterator, false);
        return iterator;
    }

    public Iterator<Entry<K, V>> descendingIterator() {
        DescendingIterator<K, V> iterator = new DescendingIterator<>(tail, head);
        iterators.put(iterator, false);
        return iterator;
    }

    public SafeIterableMap<K, V>.ForwardIterator iteratorWithAdditions() {
        ForwardIterator iterator = new ForwardIterator();
        iterators.put(iterator, false);
        return iterator;
    }

    public Entry<K, V> newest() {
        return tail;
    }

    public Entry<K, V> eldest() {
        return head;
    }

    /**
     * Appends without checking for an existing key; putIfAbsent calls find first.
     */
    protected ListNode<K, V> append(K k, V v) {
        ListNode<K, V> result = new ListNode<>(k, v);
        ++count;
        if (tail == null) {
            head = result;
            tail = result;
            return result;
        }

        tail.next = result;
        result.prev = tail;
        tail = result;
        return result;
    }

    @Override
    public boolean equals(Object o) {
        if (o == this) {
            return true;
        }

        if (!(o instanceof SafeIterableMap)) {
            return false;
        }
        SafeIterableMap map = (SafeIterableMap) o;
        // Equal maps need the same size and pairwise equal entries in the same order, so {a=1,
        // b=2} and {b=2, a=1} differ.
        if (size() != map.size()) {
            return false;
        }
        Iterator<Entry<K, V>> iterator1 = iterator();
        Iterator iterator2 = map.iterator();
        while (iterator1.hasNext() && iterator2.hasNext()) {
            Entry entry1 = iterator1.next();
            Object next = iterator2.next();
            if ((entry1 == null && next != null) || (entry1 != null && !entry1.equals(next))) {
                return false;
            }
        }
        return !(iterator1.hasNext() || iterator2.hasNext());
    }

    public V putIfAbsent(K k, V v) {
        ListNode<K, V> entry = find(k);
        if (entry != null) {
            return entry.value;
        }
        append(k, v);
        return null;
    }

    public V remove(K k) {
        ListNode<K, V> entry = find(k);
        if (entry == null) {
            return null;
        }
        --count;
        // Listeners are told before the node is unlinked, so they can still follow its prev and
        // next links.
        if (!iterators.isEmpty()) {
            for (NodeRemovalListener<K, V> iter : iterators.keySet()) {
                iter.onNodeRemoved(entry);
            }
        }

        ListNode<K, V> prev = entry.prev;
        ListNode<K, V> next = entry.next;

        if (prev != null) {
            prev.next = next;
        } else {
            head = next;
        }
        if (next != null) {
            next.prev = prev;
        } else {
            tail = prev;
        }

        entry.next = null;
        entry.prev = null;

        return entry.value;
    }

    @Override
    public int hashCode() {
        // A sum of entry hashes does not depend on order, unlike equals.
        int h = 0;
        Iterator<Entry<K, V>> i = iterator();
        while (i.hasNext()) {
            h += i.next().hashCode();
        }
        return h;
    }

    public int size() {
        return count;
    }

    @Override
    public String toString() {
        StringBuilder builder = new StringBuilder();
        builder.append("[");
        Iterator<Entry<K, V>> iterator = iterator();
        while (iterator.hasNext()) {
            builder.append(iterator.next().toString());
            if (iterator.hasNext()) {
                builder.append(", ");
            }
        }
        builder.append("]");
        return builder.toString();
    }
}
