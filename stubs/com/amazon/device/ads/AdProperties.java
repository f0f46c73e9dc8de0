// Stand-in for the Amazon Mobile Ads SDK's AdProperties (ad services are not rebuilt).
package com.amazon.device.ads;

public class AdProperties {
}
