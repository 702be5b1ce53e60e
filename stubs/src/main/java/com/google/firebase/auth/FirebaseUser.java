// Stand-in for Firebase Auth's user (plain sign-in): uid, display name and one provider profile
// (the Google account's email).
package com.google.firebase.auth;

import java.util.Collections;
import java.util.List;

public class FirebaseUser {
    private final String uid;
    private final String displayName;
    private final List<UserInfo> providerData;

    FirebaseUser(String uid, String displayName, String email) {
        this.uid = uid;
        this.displayName = displayName;
        this.providerData = Collections.singletonList(() -> email);
    }

    public String getUid() {
        return uid;
    }

    public String getDisplayName() {
        return displayName;
    }

    public List<? extends UserInfo> getProviderData() {
        return providerData;
    }
}
