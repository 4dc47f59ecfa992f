package com.ibm.beeplite;

/**
 * Growable ring buffer, not synchronized. _first == -1 means empty; otherwise items run from
 * _first to _last and may wrap past the array end.
 */
final class CircularList {

    // integer value used to increase the size of the array
    private int _inc;

    // array of items
    private Object[] _items;

    // index to the first item in the array, -1 if list is empty
    int _first;

    // index to the last item in the array
    int _last;

    // constructor

    CircularList(int initialSize) {
        _inc = initialSize;
        _items = new Object[initialSize];
        _first = -1;
    }

    // operations

    void pushBack(Object item) {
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
    }

    Object popFront() {
        Object item;

        if (_first == -1)
            return null;
        item = _items[_first];
        if (_first == _last)
            _first = -1;
        else
            _first = (_first + 1) % _items.length;

        return item;
    }

    // private helper function
    private void resize() {
        int itemsAtEnd;
        // Grows by _inc and moves items so they start at index 0. Example: length 4, _first 2,
        // _last 1 copies two items from the end, then two from the start, and sets _last to 3.
        Object[] tempList = new Object[_items.length + _inc];

        if (_first < _last) {
            // _last becomes the item count minus one.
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
