// Stand-in for the Appnext SDK's OnAdLoaded callback (ad services are not rebuilt).
package com.appnext.core.callbacks;

public interface OnAdLoaded {
	void adLoaded();
}
