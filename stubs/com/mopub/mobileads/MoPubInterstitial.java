// Stand-in for the MoPub SDK's interstitial (ad services are not rebuilt): no UI, no network.
// load() answers on the main thread, loaded when the ad unit id is non-empty and failed otherwise.
package com.mopub.mobileads;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

public class MoPubInterstitial {
	private final String adUnitId;
	private InterstitialAdListener listener = null;
	private boolean ready = false;

	public interface InterstitialAdListener {
		void onInterstitialLoaded(MoPubInterstitial interstitial);

		void onInterstitialFailed(MoPubInterstitial interstitial, MoPubErrorCode errorCode);

		void onInterstitialShown(MoPubInterstitial interstitial);

		void onInterstitialClicked(MoPubInterstitial interstitial);

		void onInterstitialDismissed(MoPubInterstitial interstitial);
	}

	public MoPubInterstitial(Activity activity, String adUnitId) {
		this.adUnitId = adUnitId;
	}

	public void setInterstitialAdListener(InterstitialAdListener listener) {
		this.listener = listener;
	}

	public void load() {
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				ready = adUnitId != null && !adUnitId.isEmpty();
				if (listener == null) {
					return;
				}
				if (ready) {
					listener.onInterstitialLoaded(MoPubInterstitial.this);
				} else {
					listener.onInterstitialFailed(MoPubInterstitial.this, MoPubErrorCode.NO_FILL);
				}
			}
		});
	}

	public boolean isReady() {
		return ready;
	}

	public boolean show() {
		if (ready && listener != null) {
			listener.onInterstitialShown(this);
		}
		return ready;
	}

	public void destroy() {
		ready = false;
		listener = null;
	}
}
