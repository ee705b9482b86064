package org.qtproject.qt5.android.bindings;

import android.app.Activity;

/**
 * Stand-in for the Qt runtime's host activity, which no registry serves: a plain Activity, nothing
 * added. The real one loads and runs the app's native Qt code.
 */
public class QtActivity extends Activity
{
}
