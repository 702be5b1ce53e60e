// Stand-in for Google Sign-In's entry point (play-services-auth, plain sign-in). The sign-in
// screen belongs to the host: getSignInIntent() asks for it, and whoever plays that screen (the
// example or a test) answers with a result Intent carrying the account as string extras:
//   Intent result = new Intent()
//       .putExtra(GoogleSignIn.EXTRA_ACCOUNT_ID, "1234567890")
//       .putExtra(GoogleSignIn.EXTRA_ACCOUNT_EMAIL, "ann@example.com")
//       .putExtra(GoogleSignIn.EXTRA_ACCOUNT_NAME, "Ann");
// A null result, or one without EXTRA_ACCOUNT_ID, is a cancelled sign-in (status 12501).
// The account's ID token is built the way a Google ID token is shaped (header.payload.signature,
// base64url JSON payload with iss, sub, email, name, iat, exp; fixed placeholder signature), unless
// the screen hands its own token in EXTRA_ID_TOKEN (e.g. an unreadable one).
// GoogleSignInAccount and GoogleSignInOptions are the real classes from play-services-base.
package com.google.android.gms.auth.api.signin;

import android.app.Activity;
import android.content.Intent;
import android.util.Base64;

import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import org.json.JSONException;
import org.json.JSONObject;

import java.nio.charset.StandardCharsets;
import java.util.HashSet;

public final class GoogleSignIn {
    /** Action of the sign-in screen's intent (its package is the app's own). */
    public static final String ACTION_SIGN_IN = "com.google.android.gms.auth.GOOGLE_SIGN_IN";
    /** Result extras: the Google account id (the token's "sub"), its email and display name. */
    public static final String EXTRA_ACCOUNT_ID = "account_id";
    public static final String EXTRA_ACCOUNT_EMAIL = "account_email";
    public static final String EXTRA_ACCOUNT_NAME = "account_name";
    /** Optional result extra: the ID token as issued, used verbatim instead of a built one. */
    public static final String EXTRA_ID_TOKEN = "id_token";

    static final int SIGN_IN_CANCELLED = 12501;
    private static final long TOKEN_LIFETIME_SECONDS = 3600;

    private GoogleSignIn() {}

    public static GoogleSignInClient getClient(Activity activity, GoogleSignInOptions options) {
        return new GoogleSignInClient(activity, options);
    }

    public static Task<GoogleSignInAccount> getSignedInAccountFromIntent(Intent data) {
        String id = data == null ? null : data.getStringExtra(EXTRA_ACCOUNT_ID);
        if (id == null || id.isEmpty()) {
            return Tasks.forException(new ApiException(new Status(SIGN_IN_CANCELLED)));
        }
        String email = data.getStringExtra(EXTRA_ACCOUNT_EMAIL);
        String name = data.getStringExtra(EXTRA_ACCOUNT_NAME);
        long now = System.currentTimeMillis() / 1000;
        String idToken = data.hasExtra(EXTRA_ID_TOKEN) ? data.getStringExtra(EXTRA_ID_TOKEN)
                : idToken(id, email, name, now);
        // zaa is the real class's own factory (id, idToken, email, displayName, givenName,
        // familyName, photoUrl, expirationTimeSecs, obfuscatedIdentifier, grantedScopes).
        return Tasks.forResult(GoogleSignInAccount.zaa(id, idToken, email, name, null, null, null,
                now + TOKEN_LIFETIME_SECONDS, id, new HashSet<>()));
    }

    private static String idToken(String id, String email, String name, long now) {
        try {
            JSONObject payload = new JSONObject()
                    .put("iss", "https://accounts.google.com")
                    .put("sub", id)
                    .put("email", email)
                    .put("name", name)
                    .put("iat", now)
                    .put("exp", now + TOKEN_LIFETIME_SECONDS);
            return base64Url("{\"alg\":\"RS256\",\"typ\":\"JWT\"}") + "."
                    + base64Url(payload.toString()) + ".c2lnbmF0dXJl";
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    private static String base64Url(String text) {
        return Base64.encodeToString(text.getBytes(StandardCharsets.UTF_8),
                Base64.URL_SAFE | Base64.NO_WRAP | Base64.NO_PADDING);
    }
}
