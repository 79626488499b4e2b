/*
 * Stand-in for Google's mobile ads SDK, which is not rebuilt here: it only lets the app run and
 * shows no ad. The view stays empty, so it takes no room in a wrap_content layout.
 */
package com.google.android.gms.ads;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

public class AdView extends FrameLayout {

    public AdView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /** Loads nothing: there is no ad server to ask. */
    public void loadAd(AdRequest adRequest) {
    }
}
