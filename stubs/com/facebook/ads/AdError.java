// Stand-in for the Facebook Audience Network SDK, which is not served here: a failed load.
package com.facebook.ads;

public class AdError {
}
