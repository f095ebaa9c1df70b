/*
 * Gathers single elements and iterables of elements, in append order, and walks them as one flat
 * sequence that skips nulls. Each append stores its argument unchanged in one shared list. Each
 * iterator walks that list, yielding an item directly when it is an instance of the element type
 * and otherwise iterating it as an Iterable, one level deep. hasNext looks ahead and caches the
 * element found, which next then returns and clears.
 */
package org.welbenix.kellogg.anthony.smith.util;

import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.NoSuchElementException;

public class SequenceFlattener<T> implements Iterable<T> {

    private final List<Object> iterableItems = new LinkedList<>();
    private final Class<T> elementType;

    public SequenceFlattener(Class<T> elementType) {
        this.elementType = elementType;
    }

    public SequenceFlattener<T> append(T elem) {
        iterableItems.add(elem);
        return this;
    }

    public SequenceFlattener<T> append(Iterable<T> elems) {
        iterableItems.add(elems);
        return this;
    }

    @Override
    public Iterator<T> iterator() {
        return new SfIterator();
    }

    class SfIterator implements Iterator<T> {

        private Iterator<?> parent = iterableItems.iterator();
        /**
         * current equals parent while at the top level; otherwise it points into a nested
         * iterable.
         */
        private Iterator<?> current = parent;
        private transient T nextResult;

        private T getNextResult() {
            // Null means no element is cached, which works because null items are never yielded.
            while (nextResult == null) {
                if (current != parent) {
                    if (!current.hasNext()) {
                        current = parent;
                        continue;
                    }
                    Object value = current.next(); // null items are skipped
                    if (value != null) {
                        // Nested items are cast rather than checked, so a non-T item inside a
                        // nested iterable throws ClassCastException.
                        nextResult = elementType.cast(value);
                    }
                    continue;
                }
                else {
                    if (!parent.hasNext()) {
                        break;
                    }
                    Object value = parent.next(); // either a single element or a nested iterable
                    if (value != null) {
                        // The instance check comes first, so an item that is both a T and an
                        // Iterable is yielded whole, not expanded.
                        if (elementType.isInstance(value)) {
                            nextResult = elementType.cast(value);
                            continue;
                        }
                        current = ((Iterable) value).iterator();
                    }
                    continue;
                }
            }

            return nextResult;
        }

        @Override
        public boolean hasNext() {
            // Repeated calls reuse the cached element and do not advance.
            return getNextResult() != null;
        }

        @Override
        public T next() {
            T result = getNextResult();
            if (result == null) {
                throw new NoSuchElementException();
            }
            nextResult = null;
            return result;
        }

        @Override
        public void remove() {
            throw new UnsupportedOperationException();
        }
    }

}
