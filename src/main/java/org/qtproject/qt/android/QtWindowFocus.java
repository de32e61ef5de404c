/*
 * Searches a view tree depth-first, in child order, for the first QtWindow and, if one exists,
 * reports it as focused through QtWindow.windowFocusChanged with that window's id.
 */
package org.qtproject.qt.android;

import android.view.View;
import android.view.ViewGroup;

// Helpers for re-asserting focus on a QtWindow found in a view hierarchy.
public final class QtWindowFocus {
    private QtWindowFocus() {}

    // Find the first QtWindow under 'root' and report it as focused, if there is one.
    public static void ensureFocused(View root) {
        QtWindow target = find(root);
        if (target != null) QtWindow.windowFocusChanged(true, target.getId());
    }

    // Depth-first search for the first QtWindow in the view tree.
    private static QtWindow find(View v) {
        // A match returns before any children are visited, so a QtWindow nested inside another is
        // never reached.
        if (v instanceof QtWindow) return (QtWindow) v;
        if (v instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); ++i) {
                QtWindow r = find(g.getChildAt(i));
                // The earliest child subtree holding a match wins and ends the search.
                if (r != null) return r;
            }
        }
        return null;
    }
}
