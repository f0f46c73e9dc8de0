// Stand-in for the Google Mobile Ads SDK's ad request and its builder, under the names the app's code writes (ad services are not rebuilt).
package com.google.android.gms.ads;

public class c_2 {
	public static class a_2 {
		public c_2 a() {
			return new c_2();
		}
	}
}
