/*
 * Stand-in for the Google Mobile Ads banner, which no reachable registry serves: an empty view that
 * layouts inflate where the banner stands. It loads and shows no ad.
 */
package com.google.android.gms.ads;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

public class AdView extends View {

    public AdView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void loadAd(AdRequest request) {
    }
}
