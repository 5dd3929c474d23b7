/* Stand-in for the AdMob SDK's AdRequest, of which only the error codes are used. */
package com.google.ads;

public class AdRequest {

	public enum ErrorCode {
	}
}
