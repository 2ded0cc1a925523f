/*
 * Gson adapter that builds the Event object by hand and passes data and location to the context
 * for their own conversion; deserialize reverses serialize key by key.
 */
package com.dranetec.sdk.models

import com.google.gson.JsonDeserializationContext
import com.google.gson.JsonDeserializer
import com.google.gson.JsonElement
import com.google.gson.JsonObject
import com.google.gson.JsonSerializationContext
import com.google.gson.JsonSerializer
import com.google.gson.reflect.TypeToken
import java.lang.reflect.Type

/**
 * Writes an Event as {"id", "type", "recorded_at", "data", "location"} (location only when set) and
 * reads it back. A missing id, type or recorded_at fails the read.
 */
class EventAdapter : JsonSerializer<Event>, JsonDeserializer<Event> {

    override fun serialize(src: Event, typeOfSrc: Type, context: JsonSerializationContext): JsonElement =
        JsonObject().apply {
            addProperty("id", src.id)
            addProperty("type", src.type)
            addProperty("recorded_at", src.recordedAt)
            // An empty data map is still written, as {}, so data is present in every serialized
            // event.
            add("data", context.serialize(src.data))
            src.location?.let { add("location", context.serialize(it)) }
        }

    override fun deserialize(json: JsonElement, typeOfT: Type, context: JsonDeserializationContext): Event {
        val obj = json.asJsonObject
        // Under Gson's default number handling, numbers inside data come back as Double, so an Int
        // written as 1 reads back as 1.0.
        return Event(
            obj.get("type").asString,
            obj.get("recorded_at").asString,
            obj.get("data")?.let { context.deserialize<Map<String, Any?>>(it, mapType) } ?: emptyMap(),
            obj.get("location")?.let { context.deserialize<GeoJSONLocation>(it, GeoJSONLocation::class.java) },
            obj.get("id").asString
        )
    }

    private companion object {
        /**
         * A TypeToken subclass keeps the Map<String, Any?> generic type, which a plain class
         * literal would erase.
         */
        val mapType: Type = object : TypeToken<Map<String, Any?>>() {}.type
    }
}
