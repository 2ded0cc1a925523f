/*
 * Declares a sealed coroutine dispatcher base that also implements Delay, which requires opting
 * into the internal coroutines API.
 */
@file:OptIn(InternalCoroutinesApi::class)

package app.dispatch

import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.Delay
import kotlinx.coroutines.InternalCoroutinesApi

internal sealed class HandlerDispatcher : CoroutineDispatcher(), Delay
