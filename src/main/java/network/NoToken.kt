package network

/**
 * Singleton outcome for when no auth token could be obtained.
 */
object NoToken : AuthResult()
