package app.sync

/**
 * Enum type, describing reason for Sync
 */
enum class SyncTrigger {
    GET_INSTANCE,
    APP_START,
    APP_STOP,
    /**
     * APP_CALL is never ignored, whatever the sync config says.
     */
    APP_CALL,
    PERIODIC_WHILE_TRACKING,
    PERIODIC_WHILE_TRACKING_ON_LOW_BATTERY
    ;
}
