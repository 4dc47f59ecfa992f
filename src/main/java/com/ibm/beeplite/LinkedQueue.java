package com.ibm.beeplite;

/**
 * Blocking FIFO of ListItem. popFront ignores interrupts, so it returns only with an item.
 */
final class LinkedQueue {

    // first and last value in list
    ListItem _first;
    ListItem _last;
    private int _waiting;

    // reinitialize list
    void reset() {
        _last = null;
        _first = null;
    }

    // add item to back of list
    synchronized boolean pushBack(ListItem entry) {
        entry._next = null;

        if (_first == null) {
            _last = entry;
            _first = entry;
        } else {
            entry._prev = _last;
            _last._next = entry;
            _last = entry;
        }

        // Returns true when a waiting consumer was signalled.
        if (_waiting > 0) {
            _waiting -= 1;
            notify();
            return true;
        }
        return false;
    }

    // remove item from front of list
    synchronized ListItem popFront() {
        ListItem entry;

        while ((entry = _first) == null) {
            try {
                _waiting += 1;
                wait();
            } catch (InterruptedException e) {
                // ignore
            }
        }

        _first = _first._next;
        return entry;
    }
}
