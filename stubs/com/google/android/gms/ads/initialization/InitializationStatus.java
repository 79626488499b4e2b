/*
 * Stand-in for Google's mobile ads SDK, which is not rebuilt here: it only lets the app run and
 * shows no ad. The status that MobileAds.initialize hands to its listener.
 */
package com.google.android.gms.ads.initialization;

public interface InitializationStatus {
}
