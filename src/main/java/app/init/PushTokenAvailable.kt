/*
 * Stateless singleton case of PushTokenResult that carries no token value.
 */
package app.init

object PushTokenAvailable : PushTokenResult()
