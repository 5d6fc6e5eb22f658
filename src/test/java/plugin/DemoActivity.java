package plugin;

import android.app.Activity;

/** The test plug-in's Activities. */
public class DemoActivity extends Activity {
}
