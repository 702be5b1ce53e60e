// Stand-in for Firebase Remote Config (small working replacement): a real-time update. Nothing
// pushes updates here, so none is ever made by this stand-in.
package com.google.firebase.remoteconfig;

public class ConfigUpdate {
}
