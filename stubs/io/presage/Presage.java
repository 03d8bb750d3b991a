// Stand-in for the Presage ad SDK, which no reachable registry serves: no ad network is
// reached, so every ad asked for is not found.
package io.presage;

import android.content.Context;

import io.presage.utils.IADHandler;

public final class Presage {

    private static final Presage INSTANCE = new Presage();

    public static Presage getInstance() {
        return INSTANCE;
    }

    public void setContext(Context context) {
    }

    public void start() {
    }

    public void adToServe(String type, IADHandler handler) {
        handler.onAdNotFound();
    }
}
