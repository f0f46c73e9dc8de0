// Stand-in for the Facebook Audience Network SDK's Ad (ad services are not rebuilt).
package com.facebook.ads;

public interface Ad {
}
