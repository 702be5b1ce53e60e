/*
 * Wraps an AppLovin MAX banner view for an Activity. The first matching loadAd builds a
 * full-screen RelativeLayout over the activity's content, places the banner in it hidden at the
 * bottom, and starts the load. Later loads reuse the attached view. The class is the view's own
 * listener: it tracks readiness from the load callbacks and forwards every callback to the
 * supplied listener. showAd only reveals the banner once onAdLoaded has set the ready flag, and
 * all view work runs on the main thread through runOnUiThread.
 */
package com.bribetec.wssdk.ads.applovin

import android.app.Activity
import android.graphics.Color
import android.os.Handler
import android.os.Looper
import android.util.Log
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.RelativeLayout
import com.applovin.mediation.MaxAd
import com.applovin.mediation.MaxAdListener
import com.applovin.mediation.MaxAdRevenueListener
import com.applovin.mediation.MaxAdViewAdListener
import com.applovin.mediation.MaxError
import com.applovin.mediation.ads.MaxAdView
import com.applovin.sdk.AppLovinSdkUtils
import com.bribetec.wssdk.ws
import com.bribetec.wssdk.ads.WsAd
import com.bribetec.wssdk.utils.ExceptionUtils

class MaxBannerAd(
    private var adUnitId: String,
    private val activity: Activity,
    private val adslistener: MaxAdListener,
    revenueListener: MaxAdRevenueListener
): MaxAdViewAdListener, MaxAdListener, WsAd {
    /**
     * Built in init with the constructor's unit id, with this object registered as its listener,
     * so the callbacks below fire for this view.
     */
    private val adView: MaxAdView

    /**
     * Set by onAdLoaded and cleared by onAdLoadFailed; showAd reads it inside the main-thread
     * block, so it sees the value at run time.
     */
    private var isReady: Boolean = false
    /**
     * The refresh state last requested through start/stopAdViewAutoRefresh. hideAd stops refresh
     * without changing it, so showAd can restore it.
     */
    private var autoRefresh: Boolean = false

    init {
        adView = MaxAdView(this.adUnitId, activity)
        adView.setListener(this)
        adView.setRevenueListener(revenueListener)
    }

    override fun loadAd(adUnitId: String) {
        // A call for any other unit id is ignored; only a matching id triggers setup or a reload.
        if (adUnitId != this.adUnitId) {
            return
        }
        Log.i(ws.TAG, "MaxBannerAd.loadAd adUnitId=[${adUnitId}]")
        // Having no parent means setupViews has not attached the view yet, so the overlay
        // container is added only once. A later call, such as a retry after a failed load,
        // loads the attached view again.
        if (adView.parent == null) {
            runOnUiThread {
                setupViews()
            }
        } else {
            runOnUiThread {
                adView.loadAd()
            }
        }
    }

    private fun setupViews() {
        Log.i(ws.TAG, "MaxBannerAd.setupViews adUnitId=[${adUnitId}]")
        // Full-screen container that holds the banner
        val parentRelativeLayout = RelativeLayout(adView.context)
        // Added on top of the existing content, so the banner floats over the activity layout
        // instead of taking space in it.
        activity.addContentView(parentRelativeLayout, LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.MATCH_PARENT,
            LinearLayout.LayoutParams.MATCH_PARENT
        ))

        // Add the adView to the parent layout
        parentRelativeLayout.addView(adView)
        // Bottom is the starting placement; doSetAdViewSize may change the gravity later.
        parentRelativeLayout.setVerticalGravity(Gravity.BOTTOM)
        parentRelativeLayout.bringToFront()

        // Banner height: 90dp on tablets, 50dp otherwise
        val isTablet = AppLovinSdkUtils.isTablet(adView.context)
        // Example: at density 2.0 a phone gets 100 px and a tablet 180 px.
        val heightPx = (adView.context.resources.displayMetrics.density * (if (isTablet) 90 else 50)).toInt()

        val width = ViewGroup.LayoutParams.MATCH_PARENT
        val layoutParams = RelativeLayout.LayoutParams(width, heightPx)
        adView.layoutParams = layoutParams

        adView.setBackgroundColor(Color.TRANSPARENT)
        // Kept hidden until showAd runs after a successful load.
        adView.visibility = View.GONE

        adView.loadAd()
    }

    fun setAdViewPosition(tuId: String, adPosition: ws.ADPosition) {
        // Ignored while the view has no parent, which holds until setupViews has actually run on
        // the main thread.
        if (adView.parent == null) {
            return
        }
        runOnUiThread {
            doSetAdViewSize(tuId, adPosition)
        }
    }

    private fun doSetAdViewSize(tuId: String, adPosition: ws.ADPosition) {
        val density = adView.context.resources.displayMetrics.density
        // These casts hold because setupViews put the view in a RelativeLayout with RelativeLayout
        // params.
        val parentRelativeLayout = adView.parent as RelativeLayout
        val params = adView.layoutParams as RelativeLayout.LayoutParams
        // dp offsets become pixels: dpOffsetY 10 at density 3.0 gives a 30 px margin.
        val offsetY = (adPosition.dpOffsetY * density).toInt()
        val offsetX = (adPosition.dpOffsetX * density).toInt()
        when (adPosition.vertical) {
            ws.ADPositionVertical.CENTER -> {
                parentRelativeLayout.setVerticalGravity(Gravity.CENTER_VERTICAL)
                params.topMargin = offsetY
            }
            ws.ADPositionVertical.TOP -> {
                parentRelativeLayout.setVerticalGravity(Gravity.TOP)
                params.topMargin = offsetY
            }
            // Bottom placement uses the bottom margin, so a positive offset lifts the banner away
            // from the bottom edge.
            ws.ADPositionVertical.BOTTOM -> {
                parentRelativeLayout.setVerticalGravity(Gravity.BOTTOM)
                params.bottomMargin = offsetY
            }
        }
        when (adPosition.horizontal) {
            ws.ADPositionHorizontal.CENTER -> {
                parentRelativeLayout.setHorizontalGravity(Gravity.CENTER_HORIZONTAL)
                params.leftMargin = offsetX
            }
            ws.ADPositionHorizontal.LEFT -> {
                parentRelativeLayout.setHorizontalGravity(Gravity.LEFT)
                params.leftMargin = offsetX
            }
            // Right placement uses the right margin, so a positive offset moves the banner in from
            // the right edge.
            ws.ADPositionHorizontal.RIGHT -> {
                parentRelativeLayout.setHorizontalGravity(Gravity.RIGHT)
                params.rightMargin = offsetX
            }
        }
        // A dpWidth of zero or less means full width; otherwise it converts, e.g. 320 dp at
        // density 2.0 gives 640 px. The height set in setupViews is kept.
        if (adPosition.dpWidth > 0) {
            params.width = (density * adPosition.dpWidth).toInt()
        }
        else {
            params.width = ViewGroup.LayoutParams.MATCH_PARENT
        }
        // Reassigning the params makes the view lay out again with the new margins and width.
        adView.layoutParams = params

        Log.i(ws.TAG, "MaxBannerAd.setAdViewPosition v=[${adPosition.vertical}] h=[${adPosition.horizontal}] w=[${adPosition.dpWidth}] x=[${adPosition.dpOffsetX}] y=[${adPosition.dpOffsetY}]")
    }

    override fun showAd() {
        Log.i(ws.TAG, "MaxBannerAd.showAd adUnitId=[${adUnitId}] isReady=[${isReady}]")
        runOnUiThread {
            // A show before the load completes does nothing and is not queued.
            if (isReady) {
                adView.visibility = View.VISIBLE
                // Restores the stored refresh state, undoing the stop done by hideAd when refresh
                // was on.
                updateAutoRefresh()
            }
        }
    }

    fun hideAd() {
        runOnUiThread {
            adView.visibility = View.GONE
            // autoRefresh is left unchanged so the next showAd can restart refresh.
            adView.stopAutoRefresh()
        }
    }

    fun destroyAdView() {
        Log.i(ws.TAG, "MaxBannerAd.destroyAdView adUnitId=[${adUnitId}]")
        runOnUiThread {
            // Nothing to do if the view was never attached or was already removed.
            if (adView.parent == null) {
                return@runOnUiThread
            }
            (adView.parent as? ViewGroup)?.removeView(adView)

            // Listeners are cleared before destroy so this object and the revenue listener are no
            // longer registered on the view.
            adView.setListener(null)
            adView.setRevenueListener(null)

            adView.destroy()
        }
    }

    fun startAdViewAutoRefresh() {
        Log.i(ws.TAG, "MaxBannerAd.startAdViewAutoRefresh adUnitId=[${adUnitId}]")
        runOnUiThread {
            adView.startAutoRefresh()
            autoRefresh = true
        }
    }

    fun stopAdViewAutoRefresh() {
        Log.i(ws.TAG, "MaxBannerAd.stopAdViewAutoRefresh adUnitId=[${adUnitId}]")
        runOnUiThread {
            adView.stopAutoRefresh()
            autoRefresh = false
        }
    }

    /**
     * Both branches go through runOnUiThread, so they run at once on the main thread or are posted
     * from elsewhere.
     */
    private fun updateAutoRefresh() {
        if (autoRefresh) {
            startAdViewAutoRefresh()
        }
        else {
            stopAdViewAutoRefresh()
        }
    }

    override fun isReady(): Boolean {
        return isReady
    }

    override fun onAdExpanded(ad: MaxAd) {}

    override fun onAdCollapsed(ad: MaxAd) {}

    override fun onAdLoaded(ad: MaxAd) {
        // The flag is set before forwarding, so the outer listener sees isReady() return true
        // inside its callback.
        isReady = true
        adslistener.onAdLoaded(ad)
    }

    override fun onAdDisplayed(ad: MaxAd) {
        // Reapplies the stored refresh state each time the SDK reports the banner displayed.
        updateAutoRefresh()
        adslistener.onAdDisplayed(ad)
    }

    override fun onAdHidden(ad: MaxAd) {
        adslistener.onAdHidden(ad)
    }

    override fun onAdClicked(ad: MaxAd) {
        adslistener.onAdClicked(ad)
    }

    override fun onAdLoadFailed(adUnitId: String, error: MaxError) {
        isReady = false;
        adslistener.onAdLoadFailed(adUnitId, error)
    }

    override fun onAdDisplayFailed(ad: MaxAd, error: MaxError) {
        adslistener.onAdDisplayFailed(ad, error)
    }

    private fun runOnUiThread(runnable: Runnable) {
        try {
            // Runs at once on the main thread, otherwise posts to the main looper. A posted
            // runnable has its own try, because the outer one has already returned by the time it
            // runs.
            if (Looper.myLooper() == Looper.getMainLooper()) {
                runnable.run()
            }
            else {
                Handler(Looper.getMainLooper()).post {
                    try {
                        runnable.run()
                    } catch (e: Exception) {
                        ExceptionUtils.logException("MaxBannerAd.runOnUiThread", e)
                    }
                }
            }
        } catch (e: Exception) {
            ExceptionUtils.logException("MaxBannerAd.runOnUiThread", e)
        }
    }
}
