/*
 * Stand-in for the unserved swipe-menu list library (com.baoyz.swipemenulistview), written for this
 * app from its callers: only the members the app uses.
 */
package com.baoyz.swipemenulistview;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.util.TypedValue;
import android.view.Gravity;
import android.widget.TextView;

/** One action of a row's menu: a title on a background, with a width in pixels. */
public class SwipeMenuItem {

    private final Context context;
    private String title;
    private int titleSize = 14;
    private int titleColor = Color.BLACK;
    private Drawable background;
    private int width;

    public SwipeMenuItem(Context context) {
        this.context = context;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    /** Size of the title in sp. */
    public void setTitleSize(int titleSize) {
        this.titleSize = titleSize;
    }

    public void setTitleColor(int titleColor) {
        this.titleColor = titleColor;
    }

    public void setBackground(Drawable background) {
        this.background = background;
    }

    /** Width of the item in pixels. */
    public void setWidth(int width) {
        this.width = width;
    }

    int getWidth() {
        return width;
    }

    /** The plain view that shows this item. */
    @SuppressWarnings("deprecation")
    TextView crearVista() {
        TextView vista = new TextView(context);
        vista.setText(title);
        vista.setTextSize(TypedValue.COMPLEX_UNIT_SP, titleSize);
        vista.setTextColor(titleColor);
        vista.setGravity(Gravity.CENTER);
        vista.setBackgroundDrawable(background);
        vista.setClickable(true);
        return vista;
    }
}
