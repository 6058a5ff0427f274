/*
 * An ArrayList that allows adds and removes while it is being walked. It tracks the walk's
 * position in cursor and shifts cursor whenever a change lands before it. Only one walk may run at
 * a time, since iterator() always returns the single shared SafeIterator. The walk ends, and
 * iterator() becomes usable again, only when hasNext() returns false.
 */
package se.rx.render;

import java.util.ArrayList;
import java.util.Collection;
import java.util.ConcurrentModificationException;
import java.util.Iterator;

public class IterationSafeList<E> extends ArrayList<E> {

    private boolean iterating = false;
    private int cursor = -1;
    final SafeIterator iterator = new SafeIterator();

    @Override
    public void add(int index, E e) {
        super.add(index, e);
        // Example: with cursor 2, an insert at 0 moves the element due next to index 3, so cursor
        // becomes 3. An insert at the cursor itself is visited next.
        if (index < cursor) {
            cursor++;
        }
    }

    @Override
    public boolean addAll(int index, Collection<? extends E> c) {
        throw new UnsupportedOperationException();
    }

    @SuppressWarnings("CloneDoesntCallSuperClone")
    @Override
    public Object clone() {
        throw new UnsupportedOperationException();
    }

    @Override
    public boolean remove(Object o) {
        int index = indexOf(o);
        if (index == -1) {
            return false;
        } else {
            remove(index);
            return true;
        }
    }

    @Override
    public E remove(int index) {
        // A remove below the cursor, as SafeIterator.remove always does, pulls cursor back one so
        // the next element is not skipped.
        if (index < cursor) {
            cursor--;
        }
        return super.remove(index);
    }

    @Override
    protected void removeRange(int fromIndex, int toIndex) {
        throw new UnsupportedOperationException();
    }

    @Override
    public Iterator<E> iterator() {
        if (!iterating) {
            iterating = true;
            cursor = 0;
            return iterator;
        }

        throw new ConcurrentModificationException("Already iterating!");
    }

    private class SafeIterator implements Iterator<E> {
        @Override
        public boolean hasNext() {
            boolean hasNext = cursor < size();
            if (!hasNext) {
                iterating = false;
            }
            return hasNext;
        }

        @Override
        public E next() {
            return get(cursor++);
        }

        @Override
        public void remove() {
            if ((cursor - 1) < 0) {
                throw new IllegalStateException();
            } else {
                IterationSafeList.this.remove(cursor - 1);
            }
        }
    }
}
