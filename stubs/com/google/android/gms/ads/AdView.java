/*
 * Stand-in for the Google Mobile Ads banner (not served by the registries here; an ad service is
 * not rebuilt). It is an empty view: it accepts the size, unit id and request, and shows no ad.
 */
package com.google.android.gms.ads;

import android.content.Context;
import android.view.View;

public class AdView extends View {
    public AdView(Context context) {
        super(context);
    }

    public void setAdSize(AdSize adSize) {
    }

    public void setAdUnitId(String adUnitId) {
    }

    /** No ad network is reached; the banner stays empty. */
    public void loadAd(AdRequest request) {
    }

    /** An empty banner takes no room on the screen. */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        setMeasuredDimension(0, 0);
    }
}
