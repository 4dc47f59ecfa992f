package com.ibm.beeplite;

/**
 * Synchronized form of CircularList whose popFront blocks until an item exists.
 */
final class CircularQueue {

    // integer value used to increase the size of the array
    private int _inc;

    // array of items
    private Object[] _items;

    // index to the first item in the array, -1 if list is empty
    int _first;

    // index to the last item in the array
    int _last;

    // number of threads waiting for an item in popFront
    private int _waiting;

    // constructor

    CircularQueue(int initialSize) {
        _inc = initialSize;
        _items = new Object[initialSize];
        _first = -1;
    }

    // operations

    synchronized boolean pushBack(Object item) {
        int current;

        // if first is immediately after last then resize the array
        if ((_first == (_last + 1)) || (_first == (_last + 1) % _items.length))
            resize();

        // add new element after last
        if (_first == -1) {
            _first = 0;
            current = _last = 0;
        } else {
            _last = (current = (_last + 1) % _items.length);
        }

        // set new item
        _items[current] = item;

        // The waiter count is lowered here, so each push signals at most one waiter. Returns true
        // when a waiter was signalled.
        if (_waiting > 0) {
            _waiting--;
            notify();
            return true;
        }
        return false;
    }

    synchronized Object popFront() throws InterruptedException {
        Object item;

        // Emptiness is checked again after every wakeup.
        while (_first == -1) {
            _waiting++;
            wait();
        }

        item = _items[_first];
        if (_first == _last)
            _first = -1;
        else
            _first = (_first + 1) % _items.length;

        return item;
    }

    // private helper function
    private void resize() {
        // Same growth as CircularList.resize. It is only reached from pushBack, so the object lock
        // is always held.
        int itemsAtEnd;
        Object[] tempList = new Object[_items.length + _inc];

        if (_first < _last) {
            System.arraycopy(_items, _first, tempList, 0, (_last -= _first) + 1);
            _first = 0;
        } else {
            System.arraycopy(_items, _first, tempList, 0, (itemsAtEnd = _items.length - _first));
            System.arraycopy(_items, 0, tempList, itemsAtEnd, _last + 1);
            _last += itemsAtEnd;
            _first = 0;
        }

        _items = tempList;
    }
}
