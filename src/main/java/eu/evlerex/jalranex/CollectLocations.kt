package eu.evlerex.jalranex

public suspend fun MainViewModel.collectLocations() {
     // Suspends until the location flow completes or the caller is cancelled.
     locationTracker.locationsFlow.collect(LocationCollector(this@collectLocations))
}
