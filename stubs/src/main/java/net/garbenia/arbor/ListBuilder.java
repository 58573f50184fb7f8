// Stand-in for the maker's net.garbenia.arbor library, which can't be had: only what this project calls.
package net.garbenia.arbor;

/**
 * A cursor over a list linked through ListAccess, which can also append to the list and delete
 * from it. A fresh or reset builder holds an empty list.
 */
public final class ListBuilder<T> {
    private final ListAccess<T> access;
    private T head;
    /**
     * The node of the last next(); null before the first.
     */
    private T current;

    public ListBuilder(ListAccess<T> access) {
        this.access = access;
    }

    public void init(T head) {
        this.head = head;
        this.current = null;
    }

    /**
     * Moves to the first, then the following node. When there is none it returns false and the
     * cursor stays where it was.
     */
    public boolean next() {
        final T candidate = current == null ? head : access.getNextSibling(current);
        if (candidate == null) {
            return false;
        }
        current = candidate;
        return true;
    }

    public T getNode() {
        return current;
    }

    /**
     * Adds the node at the tail and makes it the current node.
     */
    public void append(T node) {
        T tail = current == null ? head : current;
        while (tail != null && access.getNextSibling(tail) != null) {
            tail = access.getNextSibling(tail);
        }
        access.setPrevSibling(node, tail);
        access.setNextSibling(node, null);
        if (tail == null) {
            head = node;
        } else {
            access.setNextSibling(tail, node);
        }
        current = node;
    }

    /**
     * Unlinks the current node and clears its links; the next next() gives the node after it.
     */
    public void delete() {
        final T prev = access.getPrevSibling(current);
        final T next = access.getNextSibling(current);
        if (prev == null) {
            head = next;
        } else {
            access.setNextSibling(prev, next);
        }
        if (next != null) {
            access.setPrevSibling(next, prev);
        }
        access.setPrevSibling(current, null);
        access.setNextSibling(current, null);
        current = prev;
    }

    public T getHead() {
        return head;
    }

    public void reset() {
        head = null;
        current = null;
    }
}
