// Stand-in for the Google Mobile Ads SDK's interstitial (ad services are not rebuilt): no UI, no network.
// loadAd loads and answers on the main thread, loaded when the ad unit id is non-empty and failed otherwise; show() shows.
package com.google.android.gms.ads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

public class InterstitialAd {
	private static final int ERROR_CODE_NO_FILL = 3;
	private String adUnitId = null;
	private AdListener listener = new AdListener();
	private boolean loaded = false;

	public InterstitialAd(Context context) {
	}

	public void setAdUnitId(String adUnitId) {
		this.adUnitId = adUnitId;
	}

	public void setAdListener(AdListener listener) {
		this.listener = listener;
	}

	public void loadAd(AdRequest request) {
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				loaded = adUnitId != null && !adUnitId.isEmpty();
				if (loaded) {
					listener.onAdLoaded();
				} else {
					listener.onAdFailedToLoad(ERROR_CODE_NO_FILL);
				}
			}
		});
	}

	public void show() {
		if (loaded) {
			listener.onAdOpened();
		}
	}
}
