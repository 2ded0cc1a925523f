/*
 * Outcome of one sync step, which SyncService uses to continue or retry.
 */
package app.sync

enum class SyncResult {
    SUCCESS,
    FAILURE,
    IGNORED,
    NO_CONNECTION
}
