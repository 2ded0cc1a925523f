/*
 * Receives Firebase Cloud Messaging token refreshes, logs each one and stores the new token
 * through the account repository in ServiceHub.
 */
package com.dranetec.sdk

import com.google.firebase.messaging.FirebaseMessagingService
import app.logging.Logger
import app.services.ServiceHub

internal class DraneTecMessagingService : FirebaseMessagingService() {
    override fun onNewToken(token: String) {
        super.onNewToken(token)
        Logger.debug("HTMessagingSrvc", "Got new token")
        ServiceHub.account.setPushToken(token)
    }
}
