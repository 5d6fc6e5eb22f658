package testutil;

import android.app.LoadedApk;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowLoadedApk;

/**
 * Robolectric's package-manager binder does not answer getPackageInfo, which LoadedApk asks before
 * it makes an Application for a package; here that step (setting the thread's context class
 * loader) is skipped, the rest of LoadedApk runs as Robolectric has it.
 */
@Implements(value = LoadedApk.class, isInAndroidSdk = false)
public class ShadowPluginLoadedApk extends ShadowLoadedApk {
	@Implementation
	protected void initializeJavaContextClassLoader() {
	}
}
