/*
 * Stateless singleton case of PushTokenResult, the counterpart of PushTokenAvailable.
 */
package app.init

object PushTokenUnavailable : PushTokenResult()
