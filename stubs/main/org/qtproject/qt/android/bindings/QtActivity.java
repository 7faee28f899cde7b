// Stand-in for Qt's Java bindings (not served by any registry): Qt's QtActivity loads the app's
// C++ half and hands it the activity. Here it is a plain Activity; the C++ half is played by the
// Robolectric shadows in stubs/test.
package org.qtproject.qt.android.bindings;

import android.app.Activity;

public class QtActivity extends Activity {
}
