/*
 * Failure outcome of a permission request, built from the exception that caused it.
 */
package app.permissions

class PermissionFailure(error: Exception) : PermissionResult()
