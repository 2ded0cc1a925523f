package com.dranetec.sdk.models

import java.util.UUID

/**
 * One SDK event, stored in the events table and sent to the backend in batches (see EventAdapter for
 * its JSON). recordedAt is an ISO-8601 UTC time; data holds the type's details, such as a health
 * event's hint.
 */
data class Event(
    val type: String,
    val recordedAt: String,
    val data: Map<String, Any?> = emptyMap(),
    val location: GeoJSONLocation? = null,
    val id: String = UUID.randomUUID().toString()
)
