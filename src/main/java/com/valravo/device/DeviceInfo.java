/*
 * Static helpers that read device identifiers for the verification request URLs and build a short
 * random string of letters. Both identifier methods return an empty string rather than null when
 * the system has nothing to give.
 */
package com.valravo.device;

import android.content.Context;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.telephony.TelephonyManager;

public final class DeviceInfo {

	/**
	 * 随机生成字符串
	 * @return 生成的随机字符串
	 */
	public static String generateRandomString() {

        char[] letters = {'d', 'e', 'y', 'b', 'i', 'p', 'v', 'k', 'z', 'o'};

        // low is in 100..199 and high in 1..9999, so the sum is 356..2559943 and yields 3 to 7
        // letters. For example, low 150 and high 2 give 662, three letters.
        int low = (int) (Math.random()*100)+100;
        int high = (int) (Math.random()*9999)+1;
        String digits = String.valueOf(low+(high*256));
        String random = "";

        // Each decimal digit is used as an index into letters, so 662 becomes v, v, y, giving
        // "vvy".
        for (int i=0; i< digits.length(); i++) {
            int num = Integer.parseInt(String.valueOf(digits.charAt(i)));
            random = random + letters[num];
        }
        return random;
    }
	
	public static String getDeviceId2(Context context) {
		String deviceId = ((TelephonyManager)context.getSystemService(Context.TELEPHONY_SERVICE)).getDeviceId();
		// A null or empty device ID falls back to the subscriber ID. An empty subscriber ID is
		// returned as it is.
		if (deviceId == null || deviceId.length() == 0) {
			deviceId = ((TelephonyManager)context.getSystemService(Context.TELEPHONY_SERVICE)).getSubscriberId();
			if (deviceId == null) {
				deviceId = "";
			}
		}

		return deviceId;
	}
	
	public static String getMacAddress(Context context)
	{
		String mac = "";
		WifiManager wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
		// If there is no Wi-Fi service or no connection info, mac stays empty.
		WifiInfo connectionInfo = wifiManager != null?wifiManager.getConnectionInfo():null;
		if(connectionInfo != null) {
			mac = connectionInfo.getMacAddress();
			if(mac == null || mac.length() <= 0) {
				mac = "";
			}
		}
		
		return mac;
 	}
}
