/*
 * Stand-in for Google's mobile ads SDK, which is not rebuilt here: it only lets the app run and
 * shows no ad.
 */
package com.google.android.gms.ads;

public class AdRequest {

    public static class Builder {
        public AdRequest build() {
            return new AdRequest();
        }
    }
}
