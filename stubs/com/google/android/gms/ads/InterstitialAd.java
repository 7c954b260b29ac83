/*
 * Stand-in for the ad service's full-screen ad (com.google.android.gms.ads.InterstitialAd), which
 * no registry here serves. SettingsHome only declares a field of it.
 */
package com.google.android.gms.ads;

public class InterstitialAd {
}
