/*
 * Runs SDK tracking as a foreground service controlled by intent actions. onCreate enters the
 * foreground first and then loads the account. If the account is valid, it takes state, config,
 * API client, events queue and dispatcher from the ServiceHub instance, and onStartCommand depends
 * on those fields. Start, restart and boot actions refresh the notification from the state store
 * and run the initialization pipeline on an IO coroutine, which starts tracking on success and
 * otherwise reports and stops. The stop action stops tracking, resets state and stops the service.
 */
package com.dranetec.sdk.service

import android.app.Service
import android.content.Context
import android.content.Intent
import android.os.IBinder

import org.greenrobot.eventbus.EventBus
import app.config.AccountRepository
import app.events.ErrorEvent
import app.events.StartEvent as StartTrackingEvent
import app.events.StopEvent as StopTrackingEvent
import app.logging.Logger
import app.settings.SdkConfig
import network.AuthorizedNetworkManager
import app.scheduling.NotificationState
import app.permissions.PermissionStatus
import app.service.EventDispatcher
import app.service.EventsQueue
import app.service.SdkServiceState
import app.services.Scopes
import app.services.ServiceHub
import app.services.ServiceLauncher
import app.services.ServiceNotificationUtil
import health.service.PreviousSessionState
import health.service.StartEvent
import health.service.StartTrigger
import app.init.InitializationPipeline
import app.init.InitializationResult
import app.tracking.TrackingError

import com.dranetec.sdk.models.EventFactory

class DraneTecSDKService : Service() {
    private lateinit var mState: SdkServiceState
    private lateinit var config: SdkConfig
    private lateinit var mNetworkManager: AuthorizedNetworkManager
    private lateinit var serviceManager: EventDispatcher
    private lateinit var mEventsQueue: EventsQueue
    /**
     * These stay at -1 and null until readNotificationConfig copies them from the state store, so
     * the foreground notification posted in onCreate is built from these defaults.
     */
    private var notificationIconRes: Int = -1
    private var notificationLargeIcon: Int = -1
    private var notificationTitle: String? = null
    private var notificationText: String? = null
    private lateinit var mAccountRepository: AccountRepository

    /**
     * The pipeline and start event are built on the calling thread; only executePipeline and its
     * outcome run in an IO coroutine. SUCCESS starts tracking. MISSING_PERMISSIONS queues one
     * health event built from the permission status and then stops. INVALID_ACCOUNT posts an
     * ErrorEvent wrapping TrackingError(2) and then stops. Any other result does nothing.
     */
    private fun executeStartSequence(intent: Intent) {
        val shouldRequestPermissions =
                intent.getBooleanExtra("com.dranetec.sdk.service.SHOULD_REQEST_PERMISSIONS_IF_MISSING", false)
        val pipeline =
                InitializationPipeline(
                        applicationContext,
                        mNetworkManager,
                        config,
                        mState,
                        shouldRequestPermissions,
                        mAccountRepository,
                )
        // Previous-session data is built only when the intent carries a "last_active" extra;
        // otherwise the start event gets null.
        val lastSessionState =
                if (intent.hasExtra("last_active")) PreviousSessionState(intent)
                else null
        val startEvent =
                StartEvent(
                        StartTrigger.fromExtra(intent.getStringExtra("com.dranetec.sdk.service.EVENT_HINT_EXTRA")!!),
                        lastSessionState
                )
        Logger.info("DraneTecSDKService", "Got start event $startEvent")
        Scopes.launchOnIo {
            when (pipeline.executePipeline()) {
                InitializationResult.SUCCESS -> {
                    // If startTracking throws, the service stops itself and posts a TrackingError
                    // on the default EventBus; the exception is only logged as a warning.
                    try {
                        serviceManager.startTracking(startEvent)
                    } catch (t: Throwable) {
                        Logger.warning(
                                "DraneTecSDKService",
                                "Failed to start SDK services ${t.localizedMessage}"
                        )
                        stopSelf()
                        EventBus.getDefault().post(TrackingError())
                    }
                }
                InitializationResult.MISSING_PERMISSIONS -> {
                    val permissionsStatus = PermissionStatus(mState, applicationContext)
                    EventFactory()
                            .getHealthEvent(
                                    permissionsStatus.getResumptionStatus(),
                                    permissionsStatus.getPermissionStatusKey()
                            )
                            .also { mEventsQueue.sendEvents(listOf(it)) }
                    Scopes.launchOnIo {
                        stopSelf()
                    }
                }
                InitializationResult.INVALID_ACCOUNT -> {
                    EventBus.getDefault()
                            .post(ErrorEvent(TrackingError(2)))
                    Scopes.launchOnIo {
                        stopSelf()
                    }
                }
                else -> {
                    // nop
                }
            }
        }
    }

    /**
     * Inside the coroutine, tracking is stopped with the hint first, then the shared state is
     * reset, and only then does the service stop itself.
     */
    private fun pauseTracking(eventHint: String?) {
        Logger.info("DraneTecSDKService", "onTrackingPaused")
        Scopes.launchOnIo {
            serviceManager.stopTracking(eventHint)
            mState.resetState()
            stopSelf()
        }
    }

    private fun readNotificationConfig() {
        // Reads all four notification values from the same state store, so each update uses one
        // consistent set.
        mState.getStateStore().run {
            notificationIconRes = getSmallIcon()
            notificationLargeIcon = getLargeIcon()
            notificationText = getBody()
            notificationTitle = getTitle()
        }
    }

    /**
     * Exceptions from startForeground are only logged, so onCreate goes on with account setup even
     * if entering the foreground fails.
     */
    private fun startForegroundNotification() {
        try {
            // The id 101010 is the same one updateNotification passes, so later updates target
            // this notification.
            startForeground(
                    101010,
                    ServiceNotificationUtil.buildForegroundNotification(
                            applicationContext,
                            notificationIconRes,
                            notificationLargeIcon,
                            notificationTitle,
                            notificationText
                    )
            )
        } catch (exception: Exception) {
            Logger.error(
                    "DraneTecSDKService",
                    "Exception occurred while startForeground: $exception"
            )
        }
    }

    /**
     * Re-reads the values before each update, so changes in the state store show up in the
     * foreground notification.
     */
    private fun updateNotification() {
        readNotificationConfig()
        ServiceNotificationUtil.updateNotification(
                applicationContext,
                notificationIconRes,
                notificationLargeIcon,
                notificationTitle,
                notificationText,
                101010
        )
    }

    override fun onCreate() {
        super.onCreate()
        startForegroundNotification()
        Logger.info("DraneTecSDKService", "onCreate")
        // For an invalid account the service stops and returns before any lateinit field is
        // assigned.
        ServiceHub.account.also { accountRepository ->
            mAccountRepository = accountRepository
            if (!mAccountRepository.isValid()) {
                stopSelf()
                return
            }
            ServiceHub.getOrCreateInstance(ServiceHub.account).let { serviceInstance ->
                mState = serviceInstance.sdkServiceState
                config = serviceInstance.config
                mNetworkManager = serviceInstance.apiClient
                mEventsQueue = serviceInstance.eventsQueue
                serviceManager = serviceInstance.eventDispatcher
            }
        }
    }

    override fun onStartCommand(intent: Intent, flags: Int, startId: Int): Int {
        Logger.debug("DraneTecSDKService", "onStartCommand")
        // An intent with no action is ignored, but it still returns START_REDELIVER_INTENT.
        val command = intent.action ?: return START_REDELIVER_INTENT
        Logger.info("DraneTecSDKService", "Received intent with action $command")
        // onCreate stopped the service for an invalid account and left the fields unassigned.
        if (!::mState.isInitialized) return START_NOT_STICKY
        return when (command) {
            "com.dranetec.sdk.service.DraneTecSdkService.ACTION_STOP" -> {
                // The stop event is posted synchronously, while the actual stop work runs later in
                // pauseTracking's IO coroutine; START_NOT_STICKY keeps the system from recreating
                // the service afterwards.
                EventBus.getDefault().post(StopTrackingEvent())
                pauseTracking(intent.getStringExtra("com.dranetec.sdk.service.EVENT_HINT_EXTRA"))
                START_NOT_STICKY
            }
            "com.dranetec.sdk.service.DraneTecSdkService.ACTION_START",
            "com.dranetec.sdk.service.DraneTecSdkService.ACTION_RESTART",
            Intent.ACTION_BOOT_COMPLETED -> {
                // Start, restart and boot-completed share one path: post the start event, refresh
                // the notification, then run the start sequence. START_REDELIVER_INTENT asks the
                // system to redeliver this intent if the service is killed.
                EventBus.getDefault().post(StartTrackingEvent())
                updateNotification()
                executeStartSequence(intent)
                START_REDELIVER_INTENT
            }
            "com.dranetec.sdk.service.DraneTecSdkService.ACTION_UPDATE_NOTIFICATION" -> {
                updateNotification()
                START_REDELIVER_INTENT
            }
            else -> {
                // For an unknown action, a running dispatcher means the service stops. Otherwise
                // the intent is treated as a start request, which still needs the event hint
                // extra.
                Logger.warning("DraneTecSDKService", "Received unknown intent action $command. Ignoring")
                if (serviceManager.isRunning()) {
                    stopSelf()
                    START_NOT_STICKY
                } else {
                    executeStartSequence(intent)
                    START_REDELIVER_INTENT
                }

            }
        }
    }

    /**
     * Returning null means clients cannot bind to the service; it only works through started
     * intents.
     */
    override fun onBind(intent: Intent): IBinder? = null

    companion object {
        /**
         * A single launcher for this service class, shared by every caller of the companion
         * functions.
         */
        private val LAUNCHER: ServiceLauncher = ServiceLauncher(DraneTecSDKService::class.java)

        fun getLauncher(): ServiceLauncher {
            return LAUNCHER
        }

        fun startService(context: Context, block: (Intent) -> Unit) {
            // The caller's block fills in the intent, such as the action and extras, before the
            // launcher starts the service in the foreground.
            getLauncher().startForegroundService(context, block)
        }

        fun stopService(context: Context, block: (Intent) -> Unit) {
            // Stopping sends an intent through the launcher's startService rather than stopping
            // the service directly, so onStartCommand receives the action that block sets.
            getLauncher().startService(context, block)
        }
    }
}
