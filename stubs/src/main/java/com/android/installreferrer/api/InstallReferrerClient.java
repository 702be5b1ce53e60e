// Stand-in for the Play Install Referrer library (app-store, plain): answers an organic store
// install computed from the package's first install time and version name.
package com.android.installreferrer.api;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

public class InstallReferrerClient {
    private static final String TAG = "InstallReferrer";

    public static final class InstallReferrerResponse {
        public static final int OK = 0;
        public static final int SERVICE_UNAVAILABLE = 1;

        private InstallReferrerResponse() {
        }
    }

    public static final class Builder {
        private final Context context;

        private Builder(Context context) {
            this.context = context;
        }

        public InstallReferrerClient build() {
            return new InstallReferrerClient(context.getApplicationContext());
        }
    }

    private final Context context;
    private PackageInfo packageInfo;

    private InstallReferrerClient(Context context) {
        this.context = context;
    }

    public static Builder newBuilder(Context context) {
        return new Builder(context);
    }

    public void startConnection(InstallReferrerStateListener listener) {
        new Handler(Looper.getMainLooper()).post(() -> {
            int response;
            try {
                packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
                response = InstallReferrerResponse.OK;
            } catch (Exception e) {
                Log.w(TAG, "package not found: " + e);
                response = InstallReferrerResponse.SERVICE_UNAVAILABLE;
            }
            listener.onInstallReferrerSetupFinished(response);
        });
    }

    /** Releases the connection; the referrer cannot be read after it. */
    public void endConnection() {
        packageInfo = null;
    }

    public ReferrerDetails getInstallReferrer() {
        if (packageInfo == null) {
            throw new IllegalStateException("Service not connected. Please start a connection before using the service.");
        }
        long installSeconds = packageInfo.firstInstallTime / 1000;
        return new ReferrerDetails("utm_source=google-play&utm_medium=organic", 0L, installSeconds,
                packageInfo.versionName);
    }
}
