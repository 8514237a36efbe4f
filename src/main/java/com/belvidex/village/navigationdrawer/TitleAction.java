/*
 * Callbacks to run a title action or update a title's views.
 */
package com.belvidex.village.navigationdrawer;

import android.view.View;
import android.widget.TextView;

public interface TitleAction {
    void performTitleAction();
    void performTitleUpdate(TextView t, View v);
}
