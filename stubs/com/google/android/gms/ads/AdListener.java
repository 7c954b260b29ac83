/*
 * Stand-in for the ad service's listener (com.google.android.gms.ads.AdListener), which no
 * registry here serves. The stand-in AdView loads no ad, so it is never called.
 */
package com.google.android.gms.ads;

public abstract class AdListener {

	public void onAdLoaded() {
	}
}
