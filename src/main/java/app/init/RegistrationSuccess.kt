/*
 * Single shared success instance, so the pipeline compares it with ==.
 */
package app.init

object RegistrationSuccess : RegistrationResult()
