/*
 * Checks DeviceInfo under Robolectric by setting values on the shadowed TelephonyManager and on
 * the WifiManager connection info of the test application, then comparing what DeviceInfo returns.
 * The tests cover the letters and length range of generateRandomString and the way getDeviceId2
 * falls back from an empty device id to the subscriber id. They also check that empty text, not
 * null, comes back where no id or MAC address is set.
 */
package com.valravo.device;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.wifi.WifiManager;
import android.telephony.TelephonyManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class DeviceInfoTest {

	private final Context context = RuntimeEnvironment.getApplication();
	private final TelephonyManager telephony = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
	private final WifiManager wifi = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);

	@Test
	public void randomStringIsThreeToSevenLettersOfItsTable() {
		// The output is random, so the check is repeated 500 times, and every string must match
		// the letter set and the length range of 3 to 7.
		for (int i = 0; i < 500; i++) {
			String random = DeviceInfo.generateRandomString();
			assertTrue(random, random.matches("[deybipvkzo]{3,7}"));
		}
	}

	@Test
	public void deviceIdFallsBackToSubscriberId() {
		// An empty device id, not only a null one, must lead to the subscriber id.
		shadowOf(telephony).setDeviceId("");
		shadowOf(telephony).setSubscriberId("460001234567890");
		assertEquals("460001234567890", DeviceInfo.getDeviceId2(context));
		shadowOf(telephony).setDeviceId("860000000000001");
		// Once a device id is present, it wins over the subscriber id that is still set.
		assertEquals("860000000000001", DeviceInfo.getDeviceId2(context));
	}

	@Test
	public void macAddressIsTheWifiAddress() {
		shadowOf(wifi.getConnectionInfo()).setMacAddress("02:11:22:33:44:55");
		assertEquals("02:11:22:33:44:55", DeviceInfo.getMacAddress(context));
	}

	@Test
	public void missingIdentityGivesEmptyText() {
		shadowOf(telephony).setDeviceId(null);
		shadowOf(telephony).setSubscriberId(null);
		// With both ids null, the result is "" rather than null.
		assertEquals("", DeviceInfo.getDeviceId2(context));
		shadowOf(wifi.getConnectionInfo()).setMacAddress(null);
		assertEquals("", DeviceInfo.getMacAddress(context));
	}
}
