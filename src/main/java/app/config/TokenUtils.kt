/*
 * Derives the client device id and reads JWT expiry. The id is a name-based UUID of the hardware
 * id joined with the given string. Expiry comes from the exp claim in the token's middle segment,
 * and any failure to parse it is treated as no expiry.
 */
package app.config

import android.util.Base64
import app.services.OsApis
import org.json.JSONObject
import java.util.UUID
import java.util.concurrent.TimeUnit

/**
 * AccountRepository.create passes the publishable key here, and it becomes the seed of the id.
 */
fun getDeviceId(deviceId: String, osApis: OsApis): String {
    return deviceId.generateClientDeviceId(osApis)
}

fun jwtTokenStringExpired(jwtTokenString: String): Boolean {
    return jwtTokenString.isExpired()
}

private fun String.generateClientDeviceId(
    osApis: OsApis
): String {
    // The same hardware id and device id always give the same uppercase name-based UUID.
    val byteArray = (osApis.hardwareId + this).toByteArray()
    // hardwareId is nullable, and a null value is concatenated as the text "null" rather than
    // failing.
    return UUID.nameUUIDFromBytes(byteArray).toString().uppercase()
}

// Reads the "exp" claim (seconds) from the token payload; unparsable tokens never expire.
fun getJwtExpirationTimestampMilliseconds(jwtTokenString: String): Long {
    // Index 1 is the payload. A token without a dot throws here, and the catch turns that into
    // Long.MAX_VALUE, just as it does for bad Base64, bad JSON or a missing exp.
    return try {
        // An exp of 1700000000 seconds becomes 1700000000000 milliseconds.
        TimeUnit.SECONDS.toMillis(
            JSONObject(
                String(
                    Base64.decode(jwtTokenString.split(".").toTypedArray()[1], Base64.URL_SAFE)
                )
            ).getLong("exp")
        )
    } catch (ignored: Throwable) {
        Long.MAX_VALUE
    }
}

private fun String.isExpired(): Boolean {
    // Counts as expired only once the current time is strictly past exp.
    return System.currentTimeMillis() > getJwtExpirationTimestampMilliseconds(this)
}
