/*
 * Successful auth fetch outcome that carries the bearer token string.
 */
package network

class AuthToken(val token: String) : AuthResult()
