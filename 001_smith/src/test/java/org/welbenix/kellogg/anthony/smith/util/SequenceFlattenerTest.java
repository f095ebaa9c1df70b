/*
 * Checks that SequenceFlattener yields single elements and the contents of appended iterables in
 * append order, and drops nulls both as elements and inside iterables. An empty iterable adds
 * nothing, so the five appends yield a, b, c, d.
 */
package org.welbenix.kellogg.anthony.smith.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.NoSuchElementException;

import org.junit.Test;

public class SequenceFlattenerTest {

    @Test
    public void elementsAndNestedIterablesComeOutInOrderWithoutNulls() {
        SequenceFlattener<String> flattener = new SequenceFlattener<>(String.class)
                .append("a").append(Arrays.asList("b", null, "c")).append((String) null)
                .append(new ArrayList<String>()).append("d");
        List<String> seen = new ArrayList<>();
        Iterator<String> iterator = flattener.iterator();
        while (iterator.hasNext()) {
            seen.add(iterator.next());
        }
        assertEquals(Arrays.asList("a", "b", "c", "d"), seen);
        // Once the sequence is used up, next throws NoSuchElementException instead of returning
        // null.
        assertThrows(NoSuchElementException.class, iterator::next);
    }
}
