package eu.evlerex.jalranex

public suspend fun MainViewModel.collectLocations() {
     // Without a tracker there is nothing to collect.
     if (locationTracker == null) return
     // Suspends until the location flow completes or the caller is cancelled.
     locationTracker.getLocationsFlow().collect(LocationCollector(this@collectLocations))
}
