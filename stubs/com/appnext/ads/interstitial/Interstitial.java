// Stand-in for the Appnext SDK's interstitial (ad services are not rebuilt): no UI, no network.
// loadAd() answers on the main thread, loaded when the placement id is non-empty and an error otherwise.
package com.appnext.ads.interstitial;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.appnext.core.callbacks.OnAdError;
import com.appnext.core.callbacks.OnAdLoaded;
import com.appnext.core.callbacks.OnAdOpened;

public class Interstitial {
	private final String placementId;
	private OnAdError onAdError = null;
	private OnAdLoaded onAdLoaded = null;
	private OnAdOpened onAdOpened = null;
	private boolean loaded = false;

	public Interstitial(Context context, String placementId) {
		this.placementId = placementId;
	}

	public void setOnAdErrorCallback(OnAdError onAdError) {
		this.onAdError = onAdError;
	}

	public void setOnAdLoadedCallback(OnAdLoaded onAdLoaded) {
		this.onAdLoaded = onAdLoaded;
	}

	public void setOnAdOpenedCallback(OnAdOpened onAdOpened) {
		this.onAdOpened = onAdOpened;
	}

	public void loadAd() {
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				loaded = placementId != null && !placementId.isEmpty();
				if (loaded && onAdLoaded != null) {
					onAdLoaded.adLoaded();
				} else if (!loaded && onAdError != null) {
					onAdError.adError("No Ads");
				}
			}
		});
	}

	public boolean isAdLoaded() {
		return loaded;
	}

	public void showAd() {
		if (loaded && onAdOpened != null) {
			onAdOpened.adOpened();
		}
	}
}
