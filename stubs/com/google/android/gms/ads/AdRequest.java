// Stand-in for Google Play services ads, which no reachable registry serves: a request that
// asks for nothing, since no ad network is reached.
package com.google.android.gms.ads;

public final class AdRequest {

    private AdRequest() {
    }

    public static final class Builder {
        public AdRequest build() {
            return new AdRequest();
        }
    }
}
