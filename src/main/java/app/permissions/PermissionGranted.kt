/*
 * Single shared success outcome of a permission request.
 */
package app.permissions

object PermissionGranted : PermissionResult()
