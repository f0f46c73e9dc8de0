// Stand-in for the Google Mobile Ads SDK's interstitial, under the names the app's code writes (ad services are not rebuilt): no UI, no network.
// a(c_2) loads and answers on the main thread, loaded when the ad unit id is non-empty and failed otherwise; b() shows.
package com.google.android.gms.ads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

public class h {
	private static final int ERROR_CODE_NO_FILL = 3;
	private String adUnitId = null;
	private a_2 listener = new a_2();
	private boolean loaded = false;

	public h(Context context) {
	}

	public void a(String adUnitId) {
		this.adUnitId = adUnitId;
	}

	public void a(a_2 listener) {
		this.listener = listener;
	}

	public void a(c_2 request) {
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

	public void b() {
		if (loaded) {
			listener.onAdOpened();
		}
	}
}
