// Stand-in for Firebase Auth's sign-in result (plain sign-in): the signed-in user.
package com.google.firebase.auth;

public interface AuthResult {
    FirebaseUser getUser();
}
