/*
 * Outcomes of executePipeline: success, no auth token, or permissions not granted.
 */
package app.init

enum class InitializationResult {
    SUCCESS, INVALID_ACCOUNT, MISSING_PERMISSIONS
}
