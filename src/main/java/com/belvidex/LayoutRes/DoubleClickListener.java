package com.belvidex.LayoutRes;

import android.view.View;

/**
 * Receives the taps that DoubleClick tells apart.
 */
public interface DoubleClickListener {

    /**
     * Comes only after the double-tap timeout passes with no second tap.
     */
    void onSingleClick(View view);

    void onDoubleClick(View view);
}
