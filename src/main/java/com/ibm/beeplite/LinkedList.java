package com.ibm.beeplite;

/**
 * Doubly linked list whose links live in each ListItem, so an item can belong to only one list.
 * Not synchronized.
 */
final class LinkedList {

    // first and last value in list
    ListItem _first;
    ListItem _last;

    // reinitialize list
    void reset() {
        _last = null;
        _first = null;
    }

    // add item to front of list
    void pushFront(ListItem item) {
        if (_first == null) {
            _last = item;
            _first = item;
            item._next = null;
        } else {
            item._next = _first;
            _first._prev = item;
            _first = item;
        }
    }

    // add item to back of list
    void pushBack(ListItem item) {
        if (_first == null) {
            _last = item;
            _first = item;
        } else {
            item._prev = _last;
            _last._next = item;
            _last = item;
        }
        item._next = null;
    }

    // remove item from front of list
    ListItem popFront() {
        ListItem item;

        // Emptiness is judged by _first alone; _last may still refer to the removed item.
        if ((item = _first) != null)
            _first = _first._next;

        return item;
    }
    
    // remove item from list
    void remove(ListItem item) {
        // item must already be in this list.
        if (item == _first) {
            _first = _first._next;
        } else if (item == _last) {
            _last = _last._prev;
            _last._next = null;
        } else {
            item._prev._next = item._next;
            item._next._prev = item._prev;
        }
    }
}
