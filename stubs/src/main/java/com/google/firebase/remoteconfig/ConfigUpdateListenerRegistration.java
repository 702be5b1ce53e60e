// Stand-in for Firebase Remote Config (small working replacement): removes a stored update listener.
package com.google.firebase.remoteconfig;

public interface ConfigUpdateListenerRegistration {
    void remove();
}
