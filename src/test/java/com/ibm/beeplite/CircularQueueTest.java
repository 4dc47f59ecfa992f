/*
 * Checks that CircularQueue and CircularList, each created with capacity 4, keep first-in
 * first-out order when they must grow while their contents wrap around the end of the backing
 * array.
 */
package com.ibm.beeplite;

import static org.junit.Assert.*;

import org.junit.Test;

public class CircularQueueTest {

    @Test
    public void growingWhileWrappedKeepsOrder() throws Exception {
        CircularQueue queue = new CircularQueue(4);
        for (int i = 0; i < 3; i++)
            queue.pushBack(Integer.valueOf(i));
        assertEquals(Integer.valueOf(0), queue.popFront());
        assertEquals(Integer.valueOf(1), queue.popFront());

        // 4 and 5 wrap to the start of the array; 6 finds it full
        for (int i = 3; i < 10; i++)
            queue.pushBack(Integer.valueOf(i));
        // Reading 2 through 9 back in order after the growth shows that the wrapped items were
        // moved in sequence.
        for (int i = 2; i < 10; i++)
            assertEquals(Integer.valueOf(i), queue.popFront());

        // the same for the unsynchronized ring
        CircularList list = new CircularList(4);
        for (int i = 0; i < 3; i++)
            list.pushBack(Integer.valueOf(i));
        list.popFront();
        list.popFront();
        for (int i = 3; i < 10; i++)
            list.pushBack(Integer.valueOf(i));
        for (int i = 2; i < 10; i++)
            assertEquals(Integer.valueOf(i), list.popFront());
        // Once drained, CircularList's popFront returns null instead of throwing.
        assertNull(list.popFront());
    }
}
