/*
 * Stand-in for the unserved swipe-menu list library (com.baoyz.swipemenulistview), written for this
 * app from its callers: only the members the app uses.
 */
package com.baoyz.swipemenulistview;

/** Fills the menu of one row; SwipeMenuListView calls it for every row it shows. */
public interface SwipeMenuCreator {

    void create(SwipeMenu menu);
}
