/*
 * Stand-in for AdTargetingOptions of the Amazon Mobile Ads SDK: empty options for AdLayout.loadAd.
 */
package com.amazon.device.ads;

public class AdTargetingOptions {
}
