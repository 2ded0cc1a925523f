/*
 * Lists what can start the health service; each value carries a distinct string extra that
 * fromExtra maps back to the value.
 */
package health.service

enum class StartTrigger(val extra: String) {
    BOOT("com.dranetec.sdk.service.health.StartTrigger.BOOT"),
    PUSH("com.dranetec.sdk.service.health.StartTrigger.PUSH"),
    SYNC("com.dranetec.sdk.service.health.StartTrigger.SYNC"),
    SDK_API("com.dranetec.sdk.service.health.StartTrigger.SDK_API"),
    INIT("com.dranetec.sdk.service.health.StartTrigger.INIT");

    companion object {

        /**
         * Matches the extra exactly; any unrecognized string falls back to INIT, which
         * HealthService.start reports as "sdk.restarted.by_user".
         */
        fun fromExtra(extra: String): StartTrigger = when(extra) {
            "com.dranetec.sdk.service.health.StartTrigger.BOOT" -> BOOT
            "com.dranetec.sdk.service.health.StartTrigger.PUSH" -> PUSH
            "com.dranetec.sdk.service.health.StartTrigger.SYNC" -> SYNC
            "com.dranetec.sdk.service.health.StartTrigger.SDK_API" -> SDK_API
            "com.dranetec.sdk.service.health.StartTrigger.INIT" -> INIT
            else -> INIT
        }
    }
}
