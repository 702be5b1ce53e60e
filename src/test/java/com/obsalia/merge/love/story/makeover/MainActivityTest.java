/*
 * Launches MainActivity before each test, using the package's launch intent and with the default
 * locale first forced to US. Each test then calls the activity the way the game does: Google
 * sign-in and logout with Firebase user fields, the in-app review, the Play Store page, reading
 * Unity PlayerPrefs and restarting. Sign-in is simulated by answering the started sign-in screen
 * through shadowOf(activity).receiveResult. The main looper is then idled so the listener
 * callbacks land in calls.
 */
package com.obsalia.merge.love.story.makeover;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;

import com.bribetec.wssdk.ws;
import com.google.android.gms.auth.api.signin.GoogleSignIn;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLog;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/** The host activity as the game calls it. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    /**
     * Listener callbacks in arrival order: "login", "logout", or the error text passed to
     * onLoginError or onLogoutError.
     */
    private final List<String> calls = new ArrayList<>();
    private Intent launch;
    private MainActivity activity;

    @Before
    public void launch() {
        // Forcing US first means Locale.FRANCE afterwards can only come from the activity applying
        // the fr-rFR qualifier.
        Locale.setDefault(Locale.US);
        Context app = RuntimeEnvironment.getApplication();
        launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        activity = Robolectric.buildActivity(MainActivity.class, launch).setup().get();
    }

    @Test
    @Config(qualifiers = "fr-rFR")
    public void startsFullScreenInDeviceLanguageWithSdk() {
        assertEquals(MainActivity.class.getName(), launch.getComponent().getClassName());
        assertTrue(RuntimeEnvironment.getApplication() instanceof LApplication);
        // Masking with both flags ignores any other system-UI bits the activity sets.
        int flags = View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION;
        assertEquals(flags, activity.getWindow().getDecorView().getSystemUiVisibility() & flags);
        assertEquals(Locale.FRANCE, Locale.getDefault());
        // A non-empty distinct id shows the SDK was already started when the activity came up.
        assertFalse(ws.INSTANCE.getDistinctId().isEmpty());
    }

    private void signIn(Intent result) {
        // The activity is expected to start the Google sign-in screen with request code 1001. A
        // null result answers RESULT_CANCELED with no data, and any other intent answers RESULT_OK
        // with that intent.
        activity.loginByGoogle(new LoginListener() {
            public void onLogin() { calls.add("login"); }
            public void onLoginError(String error) { calls.add(error); }
        });
        ShadowActivity.IntentForResult screen = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(1001, screen.requestCode);
        assertEquals(GoogleSignIn.ACTION_SIGN_IN, screen.intent.getAction());
        shadowOf(activity).receiveResult(screen.intent, result == null ? Activity.RESULT_CANCELED : Activity.RESULT_OK, result);
        // The listener callbacks are posted to the main looper, so calls fills only after this
        // idle.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static Intent account(String id) {
        return new Intent().putExtra(GoogleSignIn.EXTRA_ACCOUNT_ID, id)
                .putExtra(GoogleSignIn.EXTRA_ACCOUNT_EMAIL, "ann@example.com")
                .putExtra(GoogleSignIn.EXTRA_ACCOUNT_NAME, "Ann");
    }

    @Test
    public void signInWithAccountLogsInToFirebase() {
        // The account id, name and email in the result intent become the Firebase user id, the
        // user name and the Google email.
        signIn(account("1234567890"));
        assertEquals(List.of("login"), calls);
        assertEquals("1234567890", activity.getFirebaseUserId());
        assertEquals("Ann", activity.getFirebaseUserName());
        assertEquals("ann@example.com", activity.getGoogleEmail());
    }

    @Test
    public void cancelledSignInReportsApiException() {
        signIn(null);
        assertEquals(1, calls.size());
        // A cancelled screen is expected to report ApiException status 12501. The assertion
        // message shows the actual text if it differs.
        assertTrue(calls.get(0), calls.get(0).startsWith("com.google.android.gms.common.api.ApiException: 12501"));
    }

    @Test
    public void unreadableTokenReportsError() {
        // Captured before sign-in so the test can show that a failed token leaves the current user
        // unchanged.
        String before = activity.getFirebaseUserId();
        // The unparsable id token "not-a-token" is expected to end in one FirebaseException error
        // instead of a login.
        signIn(account("77").putExtra(GoogleSignIn.EXTRA_ID_TOKEN, "not-a-token"));
        assertEquals(1, calls.size());
        assertTrue(calls.get(0), calls.get(0).startsWith("com.google.firebase.FirebaseException"));
        assertEquals(before, activity.getFirebaseUserId());
    }

    @Test
    public void logoutClearsTheUser() {
        signIn(account("99"));
        activity.logoutByGoogle(new LogoutListener() {
            public void onLogout() { calls.add("logout"); }
            public void onLogoutError(String error) { calls.add(error); }
        });
        // Logout callbacks are also posted to the main looper, so the idle comes before checking
        // calls.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(List.of("login", "logout"), calls);
        assertEquals("", activity.getFirebaseUserId());
        assertEquals("", activity.getFirebaseUserName());
        assertEquals("", activity.getGoogleEmail());
    }

    @Test
    public void scoreInAppLaunchesTheReviewFlow() {
        // One "ReviewManager" log line is the sign that the review flow was launched.
        activity.ScoreInApp();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, ShadowLog.getLogsForTag("ReviewManager").size());
    }

    @Test
    public void jumpToGPStoreOpensThePlayStorePage() {
        activity.JumpToGPStore();
        Intent market = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, market.getAction());
        // The market URI carries the app's own package name. Setting the package to
        // com.android.vending means only the Play Store app is targeted.
        assertEquals("market://details?id=" + activity.getPackageName(), market.getDataString());
        assertEquals("com.android.vending", market.getPackage());
    }

    @Test
    public void readPlayerPrefsDecodesUnityPrefs() throws Exception {
        // Unity keeps prefs in "<package>.v2.playerprefs" with URL-encoded keys and strings. Four
        // entries are written, but only three are expected back: the boolean muted is not among
        // them, and "%20" decodes to a space.
        activity.getSharedPreferences(activity.getPackageName() + ".v2.playerprefs", Context.MODE_PRIVATE).edit()
                .putInt("best%20score", 12).putString("name", "a%20b").putFloat("volume", 0.5f)
                .putBoolean("muted", true).commit();
        JSONObject prefs = new JSONObject(activity.readPlayerPrefs());
        assertEquals(3, prefs.length());
        assertEquals(12, prefs.get("best score"));
        assertEquals("a b", prefs.get("name"));
        // 0.5 is exact in binary, so the delta can be zero.
        assertEquals(0.5, prefs.getDouble("volume"), 0);
    }

    @Test
    public void restartGameStartsMainActivityInANewTask() {
        // The restart intent must target MainActivity with both NEW_TASK and CLEAR_TASK set, and
        // the current activity must be finishing.
        activity.restartGame();
        Intent restart = shadowOf(activity).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), restart.getComponent().getClassName());
        int flags = Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK;
        assertEquals(flags, restart.getFlags() & flags);
        assertTrue(activity.isFinishing());
    }
}
