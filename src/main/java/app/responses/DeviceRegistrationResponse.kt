package app.responses

import com.google.gson.annotations.SerializedName

/**
 * The backend's answer to a device registration: the id it registered the device under.
 */
class DeviceRegistrationResponse(@SerializedName("device_id") val deviceId: String?)
