package com.obsalia.merge.love.story.makeover;

import android.content.Context;
import android.support.multidex.MultiDex;

import androidx.multidex.MultiDexApplication;

import com.safedk.android.internal.DexBridge;
import com.safedk.android.utils.Logger;
import com.bribetec.wssdk.ws;

public class LApplication extends MultiDexApplication {
    public static void onCreateWithSdkInit(LApplication app) {

        // Calls the framework onCreate first, then hands this application to ws.INSTANCE.init.
        app.superOnCreate();

        ws.INSTANCE.init(app);

    }

    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
        // Installs the secondary dex files before onCreate, so classes in them can load.
        MultiDex.install(this);
    }

    @Override
    public void onCreate() {
        Logger.d("SafeDK|SafeDK: App> Lcom/obsalia/merge/love/story/makeover/LApplication;->onCreate()V");
        // This hook runs before the framework onCreate.
        DexBridge.appClassOnCreateBefore(this);
        onCreateWithSdkInit(this);
    }

    private void superOnCreate() {
        super.onCreate();
    }
}
