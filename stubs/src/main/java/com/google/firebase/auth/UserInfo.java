// Stand-in for Firebase Auth's per-provider profile (plain sign-in).
package com.google.firebase.auth;

public interface UserInfo {
    String getEmail();
}
