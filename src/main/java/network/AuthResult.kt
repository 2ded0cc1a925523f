/*
 * Sealed result of an auth token fetch, such as AuthToken or NoToken.
 */
package network

sealed class AuthResult
