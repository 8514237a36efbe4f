package com.belvidex.LayoutRes;

import android.content.Context;
import android.util.AttributeSet;
import android.view.ViewGroup;
import android.widget.ListView;

/**
 * A ListView that, once expanded, is as tall as all of its rows, so that it can sit inside a
 * ScrollView and let the ScrollView do the scrolling.
 */
public class ExpandableHeightListView extends ListView {

    /**
     * False by default: it measures as a plain ListView.
     */
    boolean expanded = false;

    public ExpandableHeightListView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * When expanded, the rows are measured against the largest height a MeasureSpec can carry,
     * and that full height is kept in the layout params.
     */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        if (expanded) {
            // AT_MOST with the largest size makes the ListView add up every row, where a
            // ScrollView would give it UNSPECIFIED.
            int expandSpec = MeasureSpec.makeMeasureSpec(MEASURED_SIZE_MASK, MeasureSpec.AT_MOST);
            super.onMeasure(widthMeasureSpec, expandSpec);

            ViewGroup.LayoutParams params = getLayoutParams();
            // Params are null until the view is added to a parent.
            if (params != null)
                params.height = getMeasuredHeight();
        } else {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        }
    }

    public void setExpanded(boolean expanded) {
        this.expanded = expanded;
        requestLayout();
    }
}
