/*
 * Callers depend only on this one method, whatever transport a manager uses.
 */
package network

/**
 * Sends a [NetworkRequest]: AuthorizedNetworkManager over Volley with a bearer token,
 * BasicNetworkManager as a plain OkHttp GET.
 */
interface NetworkManager {
    fun execute(networkRequest: NetworkRequest)
}
