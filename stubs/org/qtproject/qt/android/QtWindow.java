/*
 * Stand-in for the Qt for Android runtime's window view. windowFocusChanged records the last
 * window id reported focused, where the real runtime would tell the native side.
 */
package org.qtproject.qt.android;

import android.content.Context;
import android.view.View;

public class QtWindow extends View {
    private static int focusedWindowId = View.NO_ID;

    public QtWindow(Context context) {
        super(context);
        setId(View.generateViewId());
    }

    public static void windowFocusChanged(boolean focus, int id) {
        if (focus) focusedWindowId = id;
        else if (focusedWindowId == id) focusedWindowId = View.NO_ID;
    }

    public static int focusedWindowId() { return focusedWindowId; }
}
