// Stand-in for the Amazon Mobile Ads SDK's registration (ad services are not rebuilt): keeps the app key.
package com.amazon.device.ads;

public class AdRegistration {
	private static String appKey = null;

	public static void enableLogging(boolean enable) {
	}

	public static void enableTesting(boolean enable) {
	}

	public static void setAppKey(String appKey) {
		AdRegistration.appKey = appKey;
	}

	static String getAppKey() {
		return appKey;
	}
}
