/*
 * Stand-in for the AdMogo manager: it holds the banner that was made last, and clear() lets it go.
 */
package com.admogo;

public class AdMogoManager {

	static AdMogoLayout current;

	public static void clear() {
		current = null;
	}
}
