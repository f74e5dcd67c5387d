/*
 * Stand-in for SocialAuthManager of the SocialAuth core library (org.brickred:socialauth). The
 * Android stand-in signs in to no provider, so the manager holds nothing.
 */
package org.brickred.socialauth;

public class SocialAuthManager {
}
