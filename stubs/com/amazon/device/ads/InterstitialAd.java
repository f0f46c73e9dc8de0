// Stand-in for the Amazon Mobile Ads SDK's interstitial (ad services are not rebuilt): no UI, no network.
// loadAd() answers on the main thread, loaded when AdRegistration holds a non-empty app key and failed otherwise.
package com.amazon.device.ads;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

public class InterstitialAd implements Ad {
	private DefaultAdListener listener = new DefaultAdListener();
	private boolean loaded = false;

	public InterstitialAd(Activity activity) {
	}

	public void setListener(DefaultAdListener listener) {
		this.listener = listener;
	}

	public void loadAd() {
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				String appKey = AdRegistration.getAppKey();
				loaded = appKey != null && !appKey.isEmpty();
				if (loaded) {
					listener.onAdLoaded(InterstitialAd.this, new AdProperties());
				} else {
					listener.onAdFailedToLoad(InterstitialAd.this, new AdError());
				}
			}
		});
	}

	public boolean showAd() {
		return loaded;
	}
}
