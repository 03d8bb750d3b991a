// Stand-in for Google Play services ads, which no reachable registry serves: the interstitial's
// listener. No ad ever loads, so nothing calls it.
package com.google.android.gms.ads;

public abstract class AdListener {

    public void onAdLoaded() {
    }

    public void onAdClosed() {
    }
}
