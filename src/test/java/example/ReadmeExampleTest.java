/*
 * Runs the upgrade library end to end as a host app would: it serves a newer player package
 * through StandInServer, mounts external storage with room for the download, and asks the
 * UpgradeManager singleton to upgrade player from 1.0. It then pumps the main looper until a
 * downloaded package is reported. Nothing is asserted, so only an exception or Wait's timeout
 * fails it.
 */
package example;

import android.content.Context;
import android.os.Environment;

import com.letv.upgrade.entity.UpgradeQuery;
import com.letv.upgrade.manager.UpgradeManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowStatFs;

import java.util.Collections;

import stubs.StandInServer;
import testutil.Wait;

/** The README's example: a host app asks for an upgrade and reads back the downloaded package. */
@RunWith(RobolectricTestRunner.class)
public class ReadmeExampleTest {
	@Test
	public void hostAppUpgradesAPackage() throws Exception {
		StandInServer.start();
		StandInServer.packages.put("player", new String[] { "2.0", "6" });
		// StandInServer's upgrade answer points at /player-2.0.apk, a path built from the package
		// name and the served version 2.0.
		StandInServer.files.put("/player-2.0.apk", "the new player".getBytes("UTF-8"));
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 1024, 1024, 1024);

		Context context = RuntimeEnvironment.getApplication();
		UpgradeManager manager = UpgradeManager.getInstance(context);
		UpgradeQuery query = new UpgradeQuery();
		query.setName("player");
		query.setVersion("1.0");
		manager.upgradePackages(Collections.singletonList(query), "letv", "x1");
		Wait.until(() -> !manager.getUpgradedPackages().isEmpty());
		System.out.println("upgraded packages: " + manager.getUpgradedPackages());
	}
}
