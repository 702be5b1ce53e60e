package com.iab.omid.library.smaato.utils;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import cn.thinkingdata.analytics.aop.push.TAPushTrackHelper;

import com.iab.omid.library.smaato.adsession.DeviceCategory;
import com.iab.omid.library.smaato.adsession.OutputDeviceStatus;

/**
 * Starts as UNKNOWN and changes only when the receiver sees a plug broadcast.
 */
public class e_2 {
    private static OutputDeviceStatus outputDeviceStatus = OutputDeviceStatus.UNKNOWN;

    /**
     * Reports the stored state only when a_2.a() returns CTV; every other category gets UNKNOWN.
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
                    // State 0 becomes NOT_DETECTED and 1 goes back to UNKNOWN; a missing extra
                    // reads as -1 and, like any other value, leaves the stored state unchanged.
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
