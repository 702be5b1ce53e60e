// Stand-in for Firebase Auth's sign-in result (plain sign-in).
package com.google.firebase.auth;

public interface AuthResult {
}
