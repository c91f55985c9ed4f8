// Stand-in for the Facebook Audience Network SDK, which is not served here: an ad the listener is told about.
package com.facebook.ads;

public interface Ad {
}
