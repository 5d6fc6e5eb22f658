/*
 * Tests of DevicesUtils, which reads device facts from Android system properties overridden with
 * ShadowSystemProperties and from JVM System properties prefixed with letvmanager. With ro.letv.ui
 * at 3.5 the letvmanager values are returned; without them, ro.letv.product.name and defaults
 * decide. The device id test clears the private static DEVICE_ID cache by reflection so each
 * lookup is computed again.
 */
package com.letv.core;

import android.content.Context;
import android.telephony.TelephonyManager;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowSystemProperties;

import java.lang.reflect.Field;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class DevicesUtilsTest {
	/**
	 * Suffixes of the letvmanager.* JVM properties; the After hook clears all of them so values
	 * set in one test do not leak into the next.
	 */
	private static final String[] KEYS = { "model", "dimensions", "4k", "devicekey", "uitype" };

	@After
	public void clearLetvManager() {
		for (String key : KEYS) {
			System.clearProperty("letvmanager." + key);
		}
	}

	@Test
	public void letvManagerAnswersOnUi3() {
		ShadowSystemProperties.override("ro.letv.ui", "3.5");
		ShadowSystemProperties.override("ro.letv.product.name", "Letv_X60_Pro");
		System.setProperty("letvmanager.model", "c1s");
		System.setProperty("letvmanager.dimensions", "3D");
		System.setProperty("letvmanager.4k", "true");
		System.setProperty("letvmanager.devicekey", "key-1");
		System.setProperty("letvmanager.uitype", "cibn");

		// A ro.letv.ui of 3.5 maps to UIVERSION_30.
		assertEquals(DevicesUtils.UIVersion.UIVERSION_30, DevicesUtils.getUIVersion());
		assertEquals("c1s", DevicesUtils.getDeviceTypeText());
		assertTrue(DevicesUtils.is3DPermitted());
		assertTrue(DevicesUtils.isLetv4K());
		assertEquals("key-1", DevicesUtils.getDeviceKey());
		assertEquals("cibn", DevicesUtils.getUIType());
	}

	@Test
	public void withoutLetvManagerSystemPropertiesDecide() {
		// No letvmanager property is set here, so the model text comes from ro.letv.product.name,
		// the device key is null and the UI type is empty.
		ShadowSystemProperties.override("ro.letv.ui", "5.1");
		ShadowSystemProperties.override("ro.letv.product.name", "Letv_X60_Pro");
		assertEquals(DevicesUtils.UIVersion.UIVERSION_50, DevicesUtils.getUIVersion());
		assertEquals("Letv_X60_Pro", DevicesUtils.getDeviceTypeText());
		assertFalse(DevicesUtils.is3DPermitted());
		assertNull(DevicesUtils.getDeviceKey());
		assertEquals("", DevicesUtils.getUIType());

		ShadowSystemProperties.override("ro.letv.ui", "2.5");
		// A ro.letv.ui of 2.5 maps to UIVERSION_OTHER, while 5.1 above mapped to UIVERSION_50.
		assertEquals(DevicesUtils.UIVersion.UIVERSION_OTHER, DevicesUtils.getUIVersion());
		assertEquals(DevicesUtils.DeviceType.DEVICE_X60, DevicesUtils.DeviceType.getDeviceTypeByString("x60"));
		assertEquals(DevicesUtils.DeviceType.DEVICE_RECOVERY, DevicesUtils.DeviceType.getDeviceTypeByString(DevicesUtils.TYPE_RECOVERY));
		// 4415 is accepted and 4416 is not.
		assertTrue(DevicesUtils.isLetvKeyCode(4415));
		assertFalse(DevicesUtils.isLetvKeyCode(4416));
	}

	@Test
	public void deviceIdIsTheImeiElseTheMacMd5() throws Exception {
		Context context = RuntimeEnvironment.getApplication();
		Field cached = DevicesUtils.class.getDeclaredField("DEVICE_ID");
		cached.setAccessible(true);
		// DEVICE_ID caches the first id, so it is nulled before each lookup; otherwise the second
		// call would return the IMEI again.
		cached.set(null, null);
		shadowOf((TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE)).setDeviceId("866001020304050");
		assertEquals("866001020304050", DevicesUtils.getIEMI(context));

		cached.set(null, null);
		shadowOf((TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE)).setDeviceId(null);
		String mac = SystemUtil.getMacAddress();
		// With no IMEI the result depends on whether the host has a MAC address: without one the
		// call must throw and leave the cache empty; with one it returns the MD5 of its UTF-8
		// bytes.
		if (StringUtils.isBlank(mac)) {
			try {
				DevicesUtils.getIEMI(context);
				throw new AssertionError("no IMEI and no MAC must fail");
			} catch (RuntimeException expected) {
				assertNull(cached.get(null));
			}
		} else {
			assertEquals(MD5Util.MD5(mac.getBytes("UTF-8")), DevicesUtils.getIEMI(context));
		}
		// Reset again so the cached id does not carry over to later tests.
		cached.set(null, null);
	}
}
