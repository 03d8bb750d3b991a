// Stand-in for the Presage ad SDK, which no reachable registry serves: told what became of an
// ad request.
package io.presage.utils;

public interface IADHandler {
    void onAdNotFound();

    void onAdFound();

    void onAdClosed();
}
