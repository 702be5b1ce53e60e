// Stand-in for the AppLovin MAX SDK (plain): banner view, a FrameLayout holding one solid colour
// view. loadAd fills (posted to the main looper): onAdLoaded, then revenue paid.
package com.applovin.mediation.ads;

import android.content.Context;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.util.Log;
import android.view.View;
import android.widget.FrameLayout;
import com.applovin.mediation.MaxAd;
import com.applovin.mediation.MaxAdFormat;
import com.applovin.mediation.MaxAdRevenueListener;
import com.applovin.mediation.MaxAdViewAdListener;

public class MaxAdView extends FrameLayout {
    private final String adUnitId;
    private MaxAdViewAdListener listener;
    private MaxAdRevenueListener revenueListener;
    private boolean autoRefresh = true;
    private boolean destroyed;

    public MaxAdView(String adUnitId, Context context) {
        super(context);
        this.adUnitId = adUnitId;
        View creative = new View(context);
        creative.setBackgroundColor(Color.rgb(0x33, 0x99, 0xff));
        addView(creative, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
    }

    public void setListener(MaxAdViewAdListener listener) {
        this.listener = listener;
    }

    public void setRevenueListener(MaxAdRevenueListener revenueListener) {
        this.revenueListener = revenueListener;
    }

    public void loadAd() {
        long start = SystemClock.uptimeMillis();
        Log.i("AppLovinSdk", "loadAd BANNER adUnitId=[" + adUnitId + "]");
        new Handler(Looper.getMainLooper()).post(() -> {
            if (destroyed) return;
            MaxAd ad = new MaxAd(adUnitId, MaxAdFormat.BANNER, SystemClock.uptimeMillis() - start);
            if (listener != null) listener.onAdLoaded(ad);
            if (revenueListener != null) revenueListener.onAdRevenuePaid(ad);
        });
    }

    public void startAutoRefresh() {
        autoRefresh = true;
    }

    public void stopAutoRefresh() {
        autoRefresh = false;
    }

    public void destroy() {
        destroyed = true;
        listener = null;
        revenueListener = null;
        Log.i("AppLovinSdk", "destroy BANNER adUnitId=[" + adUnitId + "] autoRefresh=" + autoRefresh);
    }
}
