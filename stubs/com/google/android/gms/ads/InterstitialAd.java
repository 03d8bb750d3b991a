// Stand-in for Google Play services ads, which no reachable registry serves: an interstitial
// that never loads, so show() has nothing to show.
package com.google.android.gms.ads;

import android.content.Context;
import android.util.Log;

public final class InterstitialAd {

    private String adUnitId;

    public InterstitialAd(Context context) {
    }

    public void setAdUnitId(String adUnitId) {
        this.adUnitId = adUnitId;
    }

    /**
     * Ignored here; the real ad calls its listener.
     */
    public void setAdListener(AdListener listener) {
    }

    public void loadAd(AdRequest request) {
        Log.i("Ads", "no ad network here; " + adUnitId + " is not loaded");
    }

    public void show() {
        Log.i("Ads", "interstitial " + adUnitId + " is not loaded");
    }
}
