// Stand-in for the Appnext SDK's OnAdOpened callback (ad services are not rebuilt).
package com.appnext.core.callbacks;

public interface OnAdOpened {
	void adOpened();
}
