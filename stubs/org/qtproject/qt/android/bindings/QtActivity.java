/*
 * Stand-in for the Qt for Android runtime's host activity, which loads the app's native Qt code.
 * The runtime is not here, so this is a plain Activity with a decor view that holds one QtWindow.
 */
package org.qtproject.qt.android.bindings;

import android.app.Activity;
import android.os.Bundle;
import org.qtproject.qt.android.QtWindow;

public class QtActivity extends Activity {
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(new QtWindow(this));
    }
}
