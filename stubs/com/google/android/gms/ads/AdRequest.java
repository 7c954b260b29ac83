/*
 * Stand-in for the ad service's request (com.google.android.gms.ads.AdRequest), which no
 * registry here serves. It carries nothing, since the stand-in AdView loads nothing.
 */
package com.google.android.gms.ads;

public class AdRequest {

	public static final String DEVICE_ID_EMULATOR = "emulator";

	public static class Builder {

		public Builder addTestDevice(String deviceId) {
			return this;
		}

		public AdRequest build() {
			return new AdRequest();
		}
	}
}
