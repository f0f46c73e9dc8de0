// Stand-in for the AppBrain SDK's interstitial builder (ad services are not rebuilt): no UI, no network.
// show() answers whether the SDK was initialized.
package com.appbrain;

import android.content.Context;

public class InterstitialBuilder {
	public static InterstitialBuilder create() {
		return new InterstitialBuilder();
	}

	public boolean show(Context context) {
		return AppBrain.isInitialized();
	}
}
