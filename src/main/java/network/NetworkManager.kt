package network

/**
 * Sends a [DeviceRegistrationRequest]: AuthorizedNetworkManager over Volley with a bearer token,
 * BasicNetworkManager as a plain OkHttp GET.
 */
interface NetworkManager {
    fun execute(networkRequest: DeviceRegistrationRequest)
}
