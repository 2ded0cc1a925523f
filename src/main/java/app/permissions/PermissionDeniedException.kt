package app.permissions

/**
 * The user denied the location or activity recognition permission.
 */
class PermissionDeniedException : Exception("Location or activity recognition permission denied")
