/*
 * Sealed base for permission request outcomes such as PermissionGranted and PermissionFailure.
 */
package app.permissions

sealed class PermissionResult
