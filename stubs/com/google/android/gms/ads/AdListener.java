// Stand-in for the Google Mobile Ads SDK's ad listener (ad services are not rebuilt).
package com.google.android.gms.ads;

public class AdListener {
	public void onAdLoaded() {
	}

	public void onAdFailedToLoad(int errorCode) {
	}

	public void onAdOpened() {
	}
}
