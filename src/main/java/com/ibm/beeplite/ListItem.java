package com.ibm.beeplite;

/**
 * Base for items in LinkedList and LinkedQueue. The links are stored in the item itself.
 */
class ListItem {

    // point to previous list item
    ListItem _prev;

    // point to next item in list
    ListItem _next;
}
