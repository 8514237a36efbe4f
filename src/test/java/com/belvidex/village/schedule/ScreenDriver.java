package com.belvidex.village.schedule;

import android.app.Dialog;

import com.belvidex.village.AppTestBase;

import org.robolectric.shadows.ShadowDialog;

/** What the agenda and the trainer-service tests share: the dialogs and the taps in them. */
public abstract class ScreenDriver extends AppTestBase {

    protected Dialog dialogWith(String text) {
        for (Dialog d : ShadowDialog.getShownDialogs())
            if (d.isShowing() && withText(d.getWindow().getDecorView(), text) != null)
                return d;
        return null;
    }

    protected void tapInDialog(String text) {
        waitFor("a dialog with " + text, () -> dialogWith(text) != null);
        withText(dialogWith(text).getWindow().getDecorView(), text).performClick();
        frame();
    }
}
