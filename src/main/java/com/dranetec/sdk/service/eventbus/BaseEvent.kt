/*
 * Base event type; the protected constructor lets only subclasses supply eventType.
 */
package com.dranetec.sdk.service.eventbus

open class BaseEvent protected constructor(val eventType: String)
