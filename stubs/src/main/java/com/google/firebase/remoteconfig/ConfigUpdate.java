// Stand-in for Firebase Remote Config (small working replacement): a real-time update, made by
// FirebaseRemoteConfig.publishUpdate.
package com.google.firebase.remoteconfig;

public class ConfigUpdate {
}
