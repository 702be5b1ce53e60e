// Stand-in for Firebase Auth (plain sign-in): one instance per process. signInWithCredential reads
// the Google ID token itself (header.payload.signature, base64url JSON payload) and signs in the
// user it names: uid = the token's "sub" (the Google account id), display name = "name", one
// provider profile with "email". A token it cannot read (not three parts, bad base64, bad JSON,
// no "sub") fails the task with a FirebaseException (the real one, from play-services-basement).
// The signature is not checked. signOut clears the user.
package com.google.firebase.auth;

import android.util.Base64;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.firebase.FirebaseException;

import org.json.JSONObject;

import java.nio.charset.StandardCharsets;

public class FirebaseAuth {
    private static FirebaseAuth instance;

    private FirebaseUser currentUser;

    private FirebaseAuth() {}

    public static synchronized FirebaseAuth getInstance() {
        if (instance == null) {
            instance = new FirebaseAuth();
        }
        return instance;
    }

    public synchronized FirebaseUser getCurrentUser() {
        return currentUser;
    }

    public Task<AuthResult> signInWithCredential(AuthCredential credential) {
        FirebaseUser user;
        try {
            String[] parts = credential.idToken == null ? new String[0] : credential.idToken.split("\\.", -1);
            if (parts.length != 3) {
                throw new IllegalArgumentException("not a JWT");
            }
            JSONObject payload = new JSONObject(new String(
                    Base64.decode(parts[1], Base64.URL_SAFE | Base64.NO_WRAP | Base64.NO_PADDING),
                    StandardCharsets.UTF_8));
            String sub = payload.optString("sub");
            if (sub.isEmpty()) {
                throw new IllegalArgumentException("no sub claim");
            }
            user = new FirebaseUser(sub, payload.optString("name", null), payload.optString("email", null));
        } catch (Exception e) {
            return Tasks.forException(new FirebaseException(
                    "The supplied auth credential is malformed or has expired. [ " + e.getMessage() + " ]", e));
        }
        synchronized (this) {
            currentUser = user;
        }
        return Tasks.forResult(new AuthResult() {});
    }

    public synchronized void signOut() {
        currentUser = null;
    }
}
