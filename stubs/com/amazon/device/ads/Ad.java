// Stand-in for the Amazon Mobile Ads SDK's Ad (ad services are not rebuilt).
package com.amazon.device.ads;

public interface Ad {
}
