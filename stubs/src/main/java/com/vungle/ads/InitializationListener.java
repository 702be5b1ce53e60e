// Stand-in for the Vungle SDK (plain): init succeeds, every load fills (posted to the main looper), play runs once.
package com.vungle.ads;

public interface InitializationListener {
    void onSuccess();

    void onError(VungleError vungleError);
}
