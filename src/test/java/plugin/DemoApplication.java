package plugin;

import android.app.Application;

/** The test plug-in's Application: counts its onCreate calls. */
public class DemoApplication extends Application {
	/**
	 * Static and never reset. Tests compare it before and after a step instead of to a fixed
	 * count.
	 */
	public static int created;

	@Override
	public void onCreate() {
		created++;
	}
}
