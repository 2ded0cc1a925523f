/*
 * Registration outcome that carries the Throwable behind the failure.
 */
package app.init

class RegistrationFailure(val error: Throwable) : RegistrationResult()
