/*
 * Lifecycle pair: EventDispatcher calls start when a session starts and stop when it ends.
 */
package app.service

/**
 * A tracking part that EventDispatcher starts and stops with the session.
 */
interface SdkService {
    fun start()
    fun stop()
}
