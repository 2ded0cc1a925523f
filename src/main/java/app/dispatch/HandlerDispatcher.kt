package app.dispatch

import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.Delay

/**
 * Sealed, so every subtype must stay in this package and module.
 */
internal sealed class HandlerDispatcher : CoroutineDispatcher(), Delay
