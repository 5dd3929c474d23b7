/* Stand-in for the AdMob SDK's Ad: the ad that a listener's callbacks are about. */
package com.google.ads;

public interface Ad {
}
