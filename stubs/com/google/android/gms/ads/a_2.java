// Stand-in for the Google Mobile Ads SDK's ad listener, under the name the app's code writes (ad services are not rebuilt).
package com.google.android.gms.ads;

public class a_2 {
	public void onAdLoaded() {
	}

	public void onAdFailedToLoad(int errorCode) {
	}

	public void onAdOpened() {
	}
}
