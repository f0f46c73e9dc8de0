// Stand-in for the AppBrain SDK's entry point (ad services are not rebuilt).
package com.appbrain;

import android.content.Context;

public class AppBrain {
	private static boolean initialized = false;

	public static void init(Context context) {
		initialized = true;
	}

	static boolean isInitialized() {
		return initialized;
	}
}
