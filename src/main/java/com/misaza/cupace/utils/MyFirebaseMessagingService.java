/*
 * Receives Firebase Cloud Messaging callbacks: incoming messages get only the base class handling,
 * and each refreshed registration token is written to the debug log under the FCM_Service tag.
 */
package com.misaza.cupace.utils;

import android.annotation.SuppressLint;
import android.util.Log;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

public class MyFirebaseMessagingService extends FirebaseMessagingService {
    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        super.onMessageReceived(remoteMessage);
    }

    @SuppressLint("LogNotTimber")
    @Override
    public void onNewToken(String token) {
        super.onNewToken(token);
        Log.d("FCM_Service", "Refreshed token: " + token);
    }
}
