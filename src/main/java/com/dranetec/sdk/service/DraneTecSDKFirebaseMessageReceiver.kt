/*
 * Turns a broadcast that carries push-message extras into a RemoteCommand. It wraps the extras as
 * a RemoteMessage, parses the JSON under the "dranetec" data key with the shared ServiceHub Gson
 * instance, and executes the result.
 */
package com.dranetec.sdk.service

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.os.Bundle

import com.google.firebase.messaging.RemoteMessage
import com.dranetec.sdk.RemoteCommand

import app.logging.Logger
import app.services.ServiceHub

class DraneTecSDKFirebaseMessageReceiver : BroadcastReceiver() {

    override fun onReceive(context: Context?, intent: Intent?) {
        // A null intent or missing extras yields an empty message, so nothing runs unless a
        // "dranetec" data key is present.
        val remoteMessage = RemoteMessage(intent?.extras ?: Bundle())
        Logger.info("FirebaseReceiver", "onMessageReceived: ${remoteMessage.data}")
        remoteMessage.data["dranetec"]?.let { payload ->
            Logger.verbose("FirebaseReceiver", "onMessageReceived: with payload $payload")
            // Throwable is caught so that a parse failure, or an error thrown by executeCommand,
            // is logged rather than escaping onReceive.
            try {
                ServiceHub.gson.fromJson(payload, RemoteCommand::class.java)?.apply {
                    // The "push." prefix is set before executeCommand so that the command runs
                    // with this hint.
                    eventHintPrefix = "push."
                    executeCommand()
                }
            } catch (error: Throwable) {
                Logger.exception("FirebaseReceiver", "onMessageReceived: malformed payload", error)
            }
        }
    }
}
