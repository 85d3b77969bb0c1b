/*
 * Stand-in for the unserved swipe-menu list library (com.baoyz.swipemenulistview), written for this
 * app from its callers: only the members the app uses.
 */
package com.baoyz.swipemenulistview;

import java.util.ArrayList;
import java.util.List;

/** The menu items of one row, in the order they were added (that order is the item's index). */
public class SwipeMenu {

    private final int viewType;
    private final List<SwipeMenuItem> items = new ArrayList<SwipeMenuItem>();

    SwipeMenu(int viewType) {
        this.viewType = viewType;
    }

    /** The row's view type, as the list's adapter reports it through getItemViewType. */
    public int getViewType() {
        return viewType;
    }

    public void addMenuItem(SwipeMenuItem item) {
        items.add(item);
    }

    List<SwipeMenuItem> getMenuItems() {
        return items;
    }
}
