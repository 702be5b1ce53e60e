package com.iab.omid.library.vungle.utils;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import cn.thinkingdata.analytics.aop.push.TAPushTrackHelper;

import com.iab.omid.library.vungle.adsession.DeviceCategory;
import com.iab.omid.library.vungle.adsession.OutputDeviceStatus;

/**
 * Starts as UNKNOWN and changes only when the receiver sees a plug broadcast.
 */
public class e_2 {
    private static OutputDeviceStatus outputDeviceStatus = OutputDeviceStatus.UNKNOWN;

    /**
     * Returns the stored state only for CTV, as reported by a_2.a(); any other category yields
     * UNKNOWN.
     */
    public static OutputDeviceStatus a() {
        if (a_2.a() != DeviceCategory.CTV) {
            return OutputDeviceStatus.UNKNOWN;
        }
        return outputDeviceStatus;
    }

    public static void a(Context context) {

        String action = "android.media.action.HDMI_AUDIO_PLUG";

        IntentFilter filter = new IntentFilter(action);
        BroadcastReceiver hdmiAudioPlugReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                TAPushTrackHelper.trackBroadcastReceiverNotification(this, context, intent);
                String stateChangeAction = "android.media.action.HDMI_AUDIO_PLUG";
                String plugStateExtra = "android.media.extra.AUDIO_PLUG_STATE";

                if (stateChangeAction.equals(intent.getAction())) {

                    int state = intent.getIntExtra(plugStateExtra, -1);
                    // 0 maps to NOT_DETECTED and 1 back to UNKNOWN; an absent extra defaults to
                    // -1, and any unlisted value keeps the previous state.
                    switch (state) {
                        case 0:
                            e_2.outputDeviceStatus = OutputDeviceStatus.NOT_DETECTED;
                            break;
                        case 1:
                            e_2.outputDeviceStatus = OutputDeviceStatus.UNKNOWN;
                            break;
                    }
                }
            }
        };
        context.registerReceiver(hdmiAudioPlugReceiver, filter);
    }
}
