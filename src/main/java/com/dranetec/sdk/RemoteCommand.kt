/*
 * Holds a remote tracking command that Gson parses from JSON and applies to the tracking provider:
 * START or STOP changes tracking, then an optional config URL is passed on. Callers must set
 * eventHintPrefix before executeCommand, because the prefix picks the start trigger and builds the
 * stop reason.
 */
package com.dranetec.sdk

import app.config.AccountRepository
import app.tracking.CoreSDKProvider
import com.google.gson.annotations.SerializedName
import app.logging.Logger
import app.services.ServiceHub
import health.service.StartTrigger

class RemoteCommand(
  @SerializedName("tracking") private val mTrackingCommand: String?,
  @SerializedName("config") private val mConfigUrl: String?,
  @SerializedName("last_updated_at") private val mLastChanged: String?
) {
  // PUSH or SYNC selects the start trigger; also prefixes the stop reason
  @JvmField
  var eventHintPrefix: String = ""
  fun executeCommand() {
    val accountRepository: AccountRepository = ServiceHub.account
    // When no account has been created nothing runs, and that includes the config update.
    if (!accountRepository.isAccountCreated) {
      return
    }
    val provider: CoreSDKProvider = ServiceHub
      .getOrCreateInstance(accountRepository).trackingManager
    if (START == mTrackingCommand) {
      Logger.debug(TAG, "execute L0 Command: starting tracking")
      // START with a prefix other than PUSH or SYNC starts nothing.
      if (PUSH == eventHintPrefix) {
        provider.startTrackingWithEvent(
          StartTrigger.PUSH,
          false,
          mLastChanged
        )
      } else if (SYNC == eventHintPrefix) {
        provider.startTrackingWithEvent(
          StartTrigger.SYNC,
          false,
          mLastChanged
        )
      }
    } else if (STOP == mTrackingCommand) {
      Logger.debug(TAG, "execute L0 Command: stopping tracking")
      // With the PUSH prefix the reason is "push.stop"; with SYNC it is "settings.stop".
      provider.stopTracking(eventHintPrefix + "stop", mLastChanged)
    } else {
      Logger.warning(TAG, "executeCommand: Can't parse command")
    }
    // This runs after any tracking branch, even for an unrecognized or missing command.
    if (mConfigUrl != null) {
      provider.updateConfig(mConfigUrl)
    }
  }

  companion object {
    private const val TAG = "RemoteCommand"
    private const val START = "START"
    private const val STOP = "STOP"
    const val PUSH = "push."
    const val SYNC = "settings."
  }
}
