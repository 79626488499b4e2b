/*
 * Stand-in for Google's mobile ads SDK, which is not rebuilt here: it only lets the app run and
 * shows no ad.
 */
package com.google.android.gms.ads.initialization;

public interface OnInitializationCompleteListener {
    void onInitializationComplete(InitializationStatus initializationStatus);
}
