package eu.evlerex.jalranex.ui.compose

import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.navigation.NavHostController

import eu.evlerex.jalranex.MainViewModel
import eu.evlerex.jalranex.data.Bikes

/**
 * Each pair holds a bike and whether it is occupied, shown highlighted; index must be within
 * combinedBikes, or the lookup throws.
 */
internal class VehiclesScreenGridItem(
    private val combinedBikes: List<Pair<Bikes, Boolean>>,
    private val mainViewModel: MainViewModel,
    private val navController: NavHostController,
    private val authCookie: State<String?>
) {
    @Composable
    operator fun invoke(scope: LazyGridItemScope, index: Int) {
        // Login state is derived from the cookie alone: any non-null value, even empty, counts as
        // logged in.
        BikeCard(
            mainViewModel = mainViewModel,
            navController = navController,
            bike = combinedBikes[index].first,
            isLoggedIn = authCookie.value != null,
            highlighted = combinedBikes[index].second
        )
    }
}
