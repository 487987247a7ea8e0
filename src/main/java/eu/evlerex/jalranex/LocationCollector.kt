/*
 * Copies each location the flow emits into the view model's current-location state, replacing the
 * previous value.
 */
package eu.evlerex.jalranex

internal class LocationCollector(private val viewModel: MainViewModel) : kotlinx.coroutines.flow.FlowCollector<dev.icerock.moko.geo.LatLng> {
    override suspend fun emit(value: dev.icerock.moko.geo.LatLng) {
        viewModel._currentLocation.value = value
    }
}
