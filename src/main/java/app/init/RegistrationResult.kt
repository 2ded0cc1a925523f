/*
 * Closed set of registration outcomes, checked in RegistrationPipeline.register.
 */
package app.init

sealed class RegistrationResult
