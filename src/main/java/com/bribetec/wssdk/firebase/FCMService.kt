/*
 * Receives Firebase Cloud Messaging callbacks: incoming messages are only logged, while each new
 * registration token is handed to ThinkingData's push tracking helper and then logged.
 */
package com.bribetec.wssdk.firebase

import android.util.Log
import cn.thinkingdata.analytics.aop.push.TAPushTrackHelper
import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage
import com.bribetec.wssdk.ws

class FCMService : FirebaseMessagingService() {
    override fun onMessageReceived(remoteMessage: RemoteMessage) {
        Log.d(ws.TAG, "FCMService.onMessageReceived=$remoteMessage")
    }

    override fun onNewToken(token: String) {
        TAPushTrackHelper.onFcmTokenRegister(token)
        Log.d(ws.TAG, "FCMService.onNewToken=$token")
    }
}
