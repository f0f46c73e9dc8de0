// Stand-in for the Amazon Mobile Ads SDK's AdError (ad services are not rebuilt).
package com.amazon.device.ads;

public class AdError {
}
