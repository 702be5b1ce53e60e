package com.obsalia.merge.love.story.makeover;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.Window;

import androidx.core.os.ConfigurationCompat;
import androidx.core.os.LocaleListCompat;

import com.applovin.sdk.AppLovinPrivacySettings;
import com.applovin.sdk.AppLovinSdk;
import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInClient;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.tasks.Task;
import com.google.android.play.core.review.ReviewInfo;
import com.google.android.play.core.review.ReviewManager;
import com.google.android.play.core.review.ReviewManagerFactory;
import com.google.android.ump.ConsentRequestParameters;
import com.google.android.ump.UserMessagingPlatform;
import com.google.firebase.auth.AuthCredential;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.auth.GoogleAuthProvider;
import com.google.firebase.auth.UserInfo;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.safedk.android.utils.Logger;
import com.unity3d.player.UnityPlayerActivity;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Unity host activity that adds Google and Firebase sign-in, store, review, Remote Config and
 * player-prefs helpers.
 */
public class MainActivity extends UnityPlayerActivity {
    /**
     * Matched in onActivityResult to pick out the Google sign-in result; any other request code is
     * ignored there.
     */
    private static final int REQUEST_CODE_SIGN_IN = 1001;

    private GoogleSignInClient mGoogleSignInClient;

    private FirebaseAuth mAuth;

    private LoginListener mLoginListener;
    private LogoutListener mLogoutListener;

    private Handler mUsageHandler = null;

    /**
     * initGoogleAuth must run here, because the sign-in, sign-out and user getters dereference
     * mAuth and mGoogleSignInClient without null checks.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        FullScreen();
        SetDefaultLanguage();
        initGoogleAuth();

    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);
        // getResult throws ApiException when sign-in fails or is cancelled, and that exception is
        // passed on to onLoginError.
        if (requestCode == REQUEST_CODE_SIGN_IN) {
            Task<GoogleSignInAccount> task = GoogleSignIn.getSignedInAccountFromIntent(data);
            try {
                GoogleSignInAccount account = task.getResult(ApiException.class);
                firebaseAuthWithGoogle(account.getIdToken());
            } catch (ApiException e) {
                mLoginListener.onLoginError(e.toString());
            }
        }
    }

    /**
     * Copies the first system locale into Locale.getDefault. Resources.getSystem gives the device
     * setting, not this app's resources. An empty locale list leaves the default unchanged.
     */
    private void SetDefaultLanguage()
    {
        Configuration config = Resources.getSystem().getConfiguration();
        if(config == null) return;

        LocaleListCompat list = ConfigurationCompat.getLocales(config);
        if(list.size() == 0) return;

        Locale.setDefault(list.get(0));
    }

    /**
     * Hides the status and navigation bars; the system clears these flags after user interaction.
     */
    private void FullScreen()
    {
        Window window = getWindow();
        if (window == null) return;

        View decorView = window.getDecorView();
        if (decorView == null) return;

        decorView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION);
    }

    public void RecordInAppPurchase(String purchaseKey, float coin, String redeemType) {
    }

    public void RecordSend() {
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    /**
     * Launches the in-app review only if requesting ReviewInfo succeeds. The launch result is
     * ignored, since it does not say whether a review was left.
     */
    public void ScoreInApp()
    {
        ReviewManager reviewManager = ReviewManagerFactory.create(this);
        Task<ReviewInfo> reviewTask = reviewManager.requestReviewFlow();
        reviewTask.addOnCompleteListener(task -> {
            if (task.isSuccessful()) {
                ReviewInfo reviewInfo = task.getResult();
                Task<Void> flowTask = reviewManager.launchReviewFlow(MainActivity.this, reviewInfo);
                flowTask.addOnCompleteListener(task2 -> {
                });
            }
        });
    }

    /**
     * Opens this app's Play Store page. setPackage limits the intent to the Play Store app; if
     * nothing can handle it, the exception is caught and only printed.
     */
    public void JumpToGPStore()
    {
        String appPackageName = getPackageName(); // getPackageName()是你当前的包名，代码表示的是获取当前的包名
        try
        {
            if(!TextUtils.isEmpty(appPackageName))
            {
                Uri uri = Uri.parse("market://details?id=" + appPackageName);
                Intent goToMarket = new Intent(Intent.ACTION_VIEW, uri);
                goToMarket.setPackage("com.android.vending");
                goToMarket.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivityChecked(this, goToMarket);
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    private Map<String, Object> JsonToMap(String str)
    {
        try {
            JSONObject json = new JSONObject(str);
            Iterator<String> it = json.keys();
            Map<String, Object> map = new HashMap<>();
            while (it.hasNext()) {
                String key = it.next();
                Object value = json.get(key);
                if (value instanceof String) {
                    Map<String, Object> nestedMap = JsonToMap((String) value);
                    if (nestedMap != null) {
                        map.put(key, nestedMap);
                    } else {
                        map.put(key, value);
                    }
                } else {
                    map.put(key, value);
                }
            }
            return map;
        } catch (JSONException e) {
            return null;
        }
    }

    /**
     * Returns the activated Remote Config value for key, not a newly fetched one.
     */
    public String getABTestParam(String key)
    {
        return FirebaseRemoteConfig.getInstance().getString(key);
    }

    public void recordUsageByType(String type, String secondary, String third)
    {
    }

    public String getAdjustCampaign()
    {
        return null;
    }

    public void trackAdRevenueByAdjust(double revenue, String currency, String network, String adunit)
    {
    }

    private void requestConsent()
    {
        ConsentRequestParameters params = new ConsentRequestParameters
                .Builder()
                .build();
        UserMessagingPlatform.getConsentInformation(this).requestConsentInfoUpdate(
                this,
                params,
                () -> UserMessagingPlatform.loadAndShowConsentFormIfRequired(
                        this,
                        formError -> {
                            if (formError != null)
                            {
                                Log.w("GDPR", String.format("show consent error %s: %s", formError.getErrorCode(), formError.getMessage()));
                            } else
                            {
                                Log.i("GDPR", "consent received");
                                AppLovinPrivacySettings.setHasUserConsent(true, this);
                            }
                        }
                ),
                requestConsentError -> Log.w("GDPR", String.format("load consent error %s: %s", requestConsentError.getErrorCode(), requestConsentError.getMessage()))
        );
    }

    public void showApplovinDebugger()
    {
        AppLovinSdk.getInstance(this).showMediationDebugger();
    }

    public boolean isApplovinInitialized()
    {
        return AppLovinSdk.getInstance(this).isInitialized();
    }

    private void initGoogleAuth()
    {
        mGoogleSignInClient = GoogleSignIn.getClient(this,
                new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                        .requestIdToken("YOUR_WEB_CLIENT_ID.apps.googleusercontent.com")
                        .requestEmail()
                        .requestId()
                        .build());

        mAuth = FirebaseAuth.getInstance();
    }

    /**
     * Empty string when no Firebase user is signed in.
     */
    public String getFirebaseUserId()
    {
        FirebaseUser currentUser = mAuth.getCurrentUser();
        return currentUser != null ? currentUser.getUid() : "";
    }

    public String getFirebaseUserName()
    {
        FirebaseUser currentUser = mAuth.getCurrentUser();
        return currentUser != null ? currentUser.getDisplayName() : "";
    }

    /**
     * Returns the first non-empty email among the user's provider profiles, or an empty string.
     */
    public String getGoogleEmail()
    {
        FirebaseUser currentUser = mAuth.getCurrentUser();
        if (currentUser != null) {
            for (UserInfo profile : currentUser.getProviderData()) {
                String email = profile.getEmail();
                if (!TextUtils.isEmpty(email))
                    return email;
            }
        }
        return "";
    }

    //this方法的回调是onActivityResult，
    public void loginByGoogle(LoginListener listener)
    {
        // Replaces any earlier listener; onActivityResult and firebaseAuthWithGoogle report to
        // whichever one was stored last.
        this.mLoginListener = listener;
        // runOnUiThread lets callers on other threads start the sign-in activity.
        runOnUiThread(() -> {
            startActivityForResultChecked(MainActivity.this, mGoogleSignInClient.getSignInIntent(), REQUEST_CODE_SIGN_IN);
        });
    }

    ///退出google登录
    public void logoutByGoogle(LogoutListener listener)
    {
        this.mLogoutListener = listener;
        runOnUiThread(() -> {
            // Firebase sign-out happens immediately; the listener only learns the outcome of the
            // Google client sign-out.
            mAuth.signOut();
            mGoogleSignInClient.signOut()
                .addOnSuccessListener(result -> mLogoutListener.onLogout())
                .addOnFailureListener(exception -> mLogoutListener.onLogoutError(exception.toString()));
        });
    }

    /**
     * Exchanges the Google ID token for a Firebase credential, with no access token. Passing this
     * activity scopes the listener to its lifecycle. Success is reported only when a current user
     * exists afterwards.
     */
    private void firebaseAuthWithGoogle(String idToken)
    {
        AuthCredential credential = GoogleAuthProvider.getCredential(idToken, null);
        mAuth.signInWithCredential(credential)
            .addOnCompleteListener(this, task -> {
                if (task.isSuccessful()) {
                    if (mAuth.getCurrentUser() != null) {
                        mLoginListener.onLogin();
                    } else {
                        mLoginListener.onLoginError("null user after auth");
                    }
                } else {
                    Exception exception = task.getException();
                    if (exception != null) {
                        mLoginListener.onLoginError(exception.toString());
                    } else {
                        mLoginListener.onLoginError("null exception");
                    }
                }
            });
    }

    /**
     * Exports the player prefs stored in "<package>.v2.playerprefs" as a JSON string. Keys and
     * string values are URI-decoded, so "best%20score" becomes "best score". Only String, Integer
     * and Float entries are kept; other types and failed puts are skipped.
     */
    public String readPlayerPrefs()
    {
        String packageName = getPackageName();

        String prefsName = packageName + ".v2.playerprefs";
        SharedPreferences preferences = getSharedPreferences(prefsName, Context.MODE_PRIVATE);
        Map<String, ?> prefsMap = preferences.getAll();

        JSONObject data = new JSONObject();

        // If two keys decode to the same text, the later one overwrites the earlier, and map
        // iteration order decides which survives.
        for(Map.Entry<String, ?> entry : prefsMap.entrySet())
        {
            String key = Uri.decode(entry.getKey());
            Object value = entry.getValue();
            try {
                if (value instanceof String) {
                    data.put(key, Uri.decode((String) value));
                } else if (value instanceof Integer) {
                    data.put(key, ((Integer) value).intValue());
                } else if (value instanceof Float) {
                    data.put(key, ((Float) value).floatValue());
                }
            }
            catch (JSONException e) {}
        }

        return data.toString();
    }

    /**
     * Starts MainActivity in a fresh task, then finishes and kills this process, so the relaunch
     * comes up in a new process.
     */
    public void restartGame()
    {
        Intent intent = new Intent(getApplicationContext(), MainActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivityChecked(this, intent);
        finish();
        android.os.Process.killProcess(android.os.Process.myPid());
    }

    // Logs the call and skips a null intent before starting the activity for a result.
    public static void startActivityForResultChecked(MainActivity mainActivity, Intent intent, int requestCode) {
        Logger.d("SafeDK-Special|SafeDK: Call> Lcom/obsalia/merge/love/story/makeover/MainActivity;->startActivityForResult(Landroid/content/Intent;I)V");
        if (intent == null) {
            return;
        }
        mainActivity.startActivityForResult(intent, requestCode);
    }

    // Logs the call and skips a null intent before starting the activity.
    public static void startActivityChecked(MainActivity mainActivity, Intent intent) {
        Logger.d("SafeDK-Special|SafeDK: Call> Lcom/obsalia/merge/love/story/makeover/MainActivity;->startActivity(Landroid/content/Intent;)V");
        if (intent == null) {
            return;
        }
        mainActivity.startActivity(intent);
    }
}
