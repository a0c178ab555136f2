package com.solderio.egg.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;

/**
 * Side menu: the menu and the content from XML lie side by side in one row (either directly as
 * the two children, or inside one wrapping layout). Closed, the row is scrolled so the content
 * fills the view; open, the menu shows at the left.
 */
public class SlidingMenu extends HorizontalScrollView {
    private LinearLayout row;
    private View menu;
    private View content;
    private int menuWidth;
    private boolean isOpen = false;
    private SlidingCloseOpenListener listener;

    public SlidingMenu(Context context, AttributeSet attrs) {
        super(context, attrs);
        setHorizontalScrollBarEnabled(false);
    }

    @Override
    public void addView(View child, ViewGroup.LayoutParams params) {
        addView(child, -1, params);
    }

    @Override
    public void addView(View child, int index, ViewGroup.LayoutParams params) {
        if (row == null) {
            row = new LinearLayout(getContext());
            row.setOrientation(LinearLayout.HORIZONTAL);
            super.addView(row, -1, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT));
        }
        row.addView(child, index, params);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        ViewGroup parent = row;
        if (row.getChildCount() == 1) {
            parent = (ViewGroup) row.getChildAt(0);
        }
        menu = parent.getChildAt(0);
        content = parent.getChildAt(1);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = MeasureSpec.getSize(widthMeasureSpec);
        if (width > 0 && menuWidth != width * 3 / 4) {
            menuWidth = width * 3 / 4;
            menu.getLayoutParams().width = menuWidth;
            content.getLayoutParams().width = width;
        }
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        super.onLayout(changed, l, t, r, b);
        if (changed) {
            scrollTo(isOpen ? 0 : menuWidth, 0);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        int action = ev.getAction();
        if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
            // A drag ends fully open or fully closed, whichever is nearer.
            setOpen(getScrollX() < menuWidth / 2);
            return true;
        }
        return super.onTouchEvent(ev);
    }

    /**
     * Opens a closed menu and closes an open one. isOpen() answers the new state at once.
     */
    public void toggleMenu() {
        setOpen(!isOpen);
    }

    public boolean isOpen() {
        return isOpen;
    }

    public void setOnCloseOpenListener(SlidingCloseOpenListener listener) {
        this.listener = listener;
    }

    private void setOpen(boolean open) {
        smoothScrollTo(open ? 0 : menuWidth, 0);
        if (open == isOpen) {
            return;
        }
        isOpen = open;
        if (listener != null) {
            if (open) {
                listener.onMenuOpen();
            } else {
                listener.onMenuClose();
            }
        }
    }

    public interface SlidingCloseOpenListener {
        void onMenuOpen();

        void onMenuClose();
    }
}
