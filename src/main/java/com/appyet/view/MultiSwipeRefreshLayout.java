package com.appyet.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

/** A pull starts from any of the named children (the list or its empty text) that is shown and at its top. */
public class MultiSwipeRefreshLayout extends SwipeRefreshLayout
{
    public View[] swipeableChildren;

    public MultiSwipeRefreshLayout(Context context, AttributeSet attrs)
    {
        super(context, attrs);
    }

    public void setSwipeableChildren(int... ids)
    {
        swipeableChildren = new View[ids.length];
        for (int i = 0; i < ids.length; i++)
        {
            swipeableChildren[i] = findViewById(ids[i]);
        }
    }

    @Override
    public boolean canChildScrollUp()
    {
        if (swipeableChildren == null)
        {
            return super.canChildScrollUp();
        }
        for (View child : swipeableChildren)
        {
            if (child != null && child.isShown() && !child.canScrollVertically(-1))
            {
                return false;
            }
        }
        return true;
    }
}
