/*
 * Stand-in for the unserved swipe-menu list library (com.baoyz.swipemenulistview), written for this
 * app from its callers: only the members the app uses. There is no swipe gesture: every row shows
 * the app's row view with its menu items beside it, and a tap on an item reaches the
 * OnMenuItemClickListener with the row's position and the item's index.
 */
package com.baoyz.swipemenulistview;

import android.content.Context;
import android.database.DataSetObserver;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.WrapperListAdapter;

public class SwipeMenuListView extends ListView {

    /** Swiping to the left uncovers the menu on the right side of the row. */
    public static final int DIRECTION_LEFT = 1;

    public interface OnMenuItemClickListener {
        /** Returns true to keep the menu open; the menu of this stand-in always shows. */
        boolean onMenuItemClick(int position, SwipeMenu menu, int index);
    }

    private SwipeMenuCreator menuCreator;
    private OnMenuItemClickListener onMenuItemClickListener;
    private int direction = DIRECTION_LEFT;

    public SwipeMenuListView(Context context) {
        super(context);
    }

    public SwipeMenuListView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /** Wraps the adapter so that each row carries its menu; getItem and the rest still delegate. */
    @Override
    public void setAdapter(ListAdapter adapter) {
        super.setAdapter(adapter == null ? null : new MenuAdapter(adapter));
    }

    public void setMenuCreator(SwipeMenuCreator menuCreator) {
        this.menuCreator = menuCreator;
        invalidateViews();
    }

    public void setOnMenuItemClickListener(OnMenuItemClickListener listener) {
        this.onMenuItemClickListener = listener;
    }

    public void setSwipeDirection(int direction) {
        this.direction = direction;
        invalidateViews();
    }

    /** The menu always shows, so opening it only brings the row into view. */
    public void smoothOpenMenu(int position) {
        smoothScrollToPosition(position);
    }

    /** Puts the app's row and the menu items built for it by the creator in one horizontal row. */
    private class MenuAdapter extends BaseAdapter implements WrapperListAdapter {

        private final ListAdapter adapter;

        MenuAdapter(ListAdapter adapter) {
            this.adapter = adapter;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            LinearLayout fila = (LinearLayout) convertView;
            // The container's tag keeps the app's row view, handed back to the app's adapter.
            View vistaFila = fila == null ? null : (View) fila.getTag();
            View nueva = adapter.getView(position, vistaFila, parent);
            if (fila == null) {
                fila = new LinearLayout(getContext());
                fila.setOrientation(LinearLayout.HORIZONTAL);
            }
            fila.setTag(nueva);
            fila.removeAllViews();
            fila.addView(nueva, new LinearLayout.LayoutParams(0,
                    ViewGroup.LayoutParams.WRAP_CONTENT, 1f));

            final SwipeMenu menu = new SwipeMenu(adapter.getItemViewType(position));
            if (menuCreator != null) {
                menuCreator.create(menu);
            }
            for (int i = 0; i < menu.getMenuItems().size(); i++) {
                SwipeMenuItem item = menu.getMenuItems().get(i);
                View vistaItem = item.crearVista();
                final int index = i;
                vistaItem.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (onMenuItemClickListener != null) {
                            onMenuItemClickListener.onMenuItemClick(position, menu, index);
                        }
                    }
                });
                LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(item.getWidth(),
                        ViewGroup.LayoutParams.MATCH_PARENT);
                // With DIRECTION_LEFT the items go right of the row, otherwise left of it.
                fila.addView(vistaItem, direction == DIRECTION_LEFT ? fila.getChildCount() : i, params);
            }
            return fila;
        }

        @Override
        public ListAdapter getWrappedAdapter() {
            return adapter;
        }

        @Override
        public int getCount() {
            return adapter.getCount();
        }

        @Override
        public Object getItem(int position) {
            return adapter.getItem(position);
        }

        @Override
        public long getItemId(int position) {
            return adapter.getItemId(position);
        }

        @Override
        public boolean hasStableIds() {
            return adapter.hasStableIds();
        }

        @Override
        public int getItemViewType(int position) {
            return adapter.getItemViewType(position);
        }

        @Override
        public int getViewTypeCount() {
            return adapter.getViewTypeCount();
        }

        @Override
        public boolean areAllItemsEnabled() {
            return adapter.areAllItemsEnabled();
        }

        @Override
        public boolean isEnabled(int position) {
            return adapter.isEnabled(position);
        }

        @Override
        public boolean isEmpty() {
            return adapter.isEmpty();
        }

        @Override
        public void registerDataSetObserver(DataSetObserver observer) {
            adapter.registerDataSetObserver(observer);
        }

        @Override
        public void unregisterDataSetObserver(DataSetObserver observer) {
            adapter.unregisterDataSetObserver(observer);
        }
    }
}
