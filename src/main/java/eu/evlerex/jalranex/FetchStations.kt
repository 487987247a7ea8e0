package eu.evlerex.jalranex

import io.ktor.serialization.JsonConvertException
import kotlinx.coroutines.CancellationException

public suspend fun MainViewModel.fetchStations(
    cookieString: String?,
    uriPrimary: String
) {
    try {
        println("Fetching stations with cookie: ${if (cookieString == null) "null" else "<redacted>"}")
        
        // A null response means the request timed out
        val response = kotlinx.coroutines.withTimeoutOrNull(20000L) {
            repository.getStationsAvailable(uriPrimary, cookieString ?: "")
        }
        
        if (response == null) {
            _errorMessage.value = "Verbindung zum Server nicht möglich. Bitte prüfen Sie Ihre Internetverbindung."
        }
        
        // Null is assigned too, so a timeout clears stations and root instead of keeping earlier
        // data.
        _stations.value = response
        _responseRoot.value = response
        
        // Update bikes if the response contains occupied bikes
        if (response != null) {
                // A missing shareejson or bikes_occupied list counts as zero.
                val count = response.shareejson?.bikes_occupied?.size ?: 0
                // Bikes are replaced only when occupied bikes exist; otherwise the previous bike
                // state stays.
                if (count > 0) {
                    _bikes.value = response
                }
        }
    } catch (e: JsonConvertException) {
        println("JSON Conversion Error: ${e.message}")
        _errorMessage.value = "Data format error: The server returned an invalid response."
        e.printStackTrace()
    } catch (e: Exception) {
        // A fetch cancelled by a newer one (they share fetchJob) is no failure.
        if (e is CancellationException) throw e
        println("Error fetchStations: ${e.message}")
        // Unreachable (refused, unknown host, or the HTTP client's own timeout, which comes first).
        _errorMessage.value = "Verbindung zum Server nicht möglich. Bitte prüfen Sie Ihre Internetverbindung."
        e.printStackTrace()
    } finally {
        _isLoading.value = false
    }
}
