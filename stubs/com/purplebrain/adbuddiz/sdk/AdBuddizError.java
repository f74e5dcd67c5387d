/*
 * Stand-in for AdBuddizError of the AdBuddiz SDK: the type of the reason passed to
 * AdBuddizDelegate.didFailToShowAd, which the stand-in never calls.
 */
package com.purplebrain.adbuddiz.sdk;

public enum AdBuddizError {
}
