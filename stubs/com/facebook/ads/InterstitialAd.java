// Stand-in for the Facebook Audience Network SDK's interstitial (ad services are not rebuilt): no UI, no network.
// loadAd() answers on the main thread, loaded when the placement id is non-empty and an error otherwise.
package com.facebook.ads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

public class InterstitialAd implements Ad {
	private final String placementId;
	private InterstitialAdListener listener = null;
	private boolean loaded = false;

	public InterstitialAd(Context context, String placementId) {
		this.placementId = placementId;
	}

	public void setAdListener(InterstitialAdListener listener) {
		this.listener = listener;
	}

	public void loadAd() {
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				loaded = placementId != null && !placementId.isEmpty();
				if (listener == null) {
					return;
				}
				if (loaded) {
					listener.onAdLoaded(InterstitialAd.this);
				} else {
					listener.onError(InterstitialAd.this, new AdError());
				}
			}
		});
	}

	public boolean isAdLoaded() {
		return loaded;
	}

	public boolean show() {
		if (loaded && listener != null) {
			listener.onInterstitialDisplayed(this);
		}
		return loaded;
	}

	public void destroy() {
		loaded = false;
		listener = null;
	}
}
