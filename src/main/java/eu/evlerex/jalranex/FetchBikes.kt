/*
 * Loads the bikes for one station and operator through the repository and publishes the same
 * response as both the bikes and the root state. A malformed response or any other failure becomes
 * a user-facing error message.
 */
package eu.evlerex.jalranex

import io.ktor.serialization.JsonConvertException
import kotlinx.coroutines.CancellationException

public suspend fun MainViewModel.fetchBikes(
    cookieString: String?,
    uriOperator: String,
    stationId: String
) {
    try {
        println("Fetching products with cookie: ${if (cookieString == null) "null" else "<redacted>"} for operator: $uriOperator")
        // A null cookie is passed on as an empty string.
        val response = repository.getBikesAvailable(uriOperator, stationId, cookieString ?: "")
        _bikes.value = response
        _responseRoot.value = response
    } catch (e: JsonConvertException) {
        println("JSON Conversion Error: ${e.message}")
        _errorMessage.value = "Data format error: The server returned an invalid response."
        e.printStackTrace()
    } catch (e: Exception) {
        // A fetch cancelled by a newer one (they share fetchJob) is no failure.
        if (e is CancellationException) throw e
        println("Error fetchProducts: ${e.message}")
        _errorMessage.value = "Service unavailable: ${e.message}"
        e.printStackTrace()
    } finally {
        // This runs after success, failure and cancellation alike, so the loading flag never stays
        // set.
        _isLoading.value = false
    }
}
