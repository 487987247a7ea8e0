/*
 * Defines a fixed, sealed set of destinations, each one pairing a route string, a label string
 * resource and an icon. Because the class is sealed, a when over Screen can list every case
 * without an else branch. The top-level screens list picks out some of these objects in a fixed
 * order.
 */
package eu.evlerex.jalranex.ui.compose

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.List
import androidx.compose.material.icons.filled.Info
import androidx.compose.material.icons.filled.Key
import androidx.compose.material.icons.filled.Map
import androidx.compose.material.icons.filled.Person
import androidx.compose.ui.graphics.vector.ImageVector

import jalranex.shared.generated.resources.Res
import jalranex.shared.generated.resources.info_label
import jalranex.shared.generated.resources.login_label
import jalranex.shared.generated.resources.map_label
import jalranex.shared.generated.resources.smartlock_label
import jalranex.shared.generated.resources.vehicle_label

import org.jetbrains.compose.resources.StringResource

/**
 * The properties are set once in each object's constructor call and are read-only. The five
 * objects use five different route strings.
 */
sealed class Screen(
    val route: String,
    val labelResourceId: StringResource,
    val icon: ImageVector,
) {
    data object Login : Screen(
        route = "login",
        labelResourceId = Res.string.login_label,
        icon = Icons.Default.Person,
    )

    data object Map : Screen(
        route = "map",
        labelResourceId = Res.string.map_label,
        icon = Icons.Default.Map,
    )

    data object Vehicles : Screen(
        route = "vehicles",
        labelResourceId = Res.string.vehicle_label,
        icon = Icons.AutoMirrored.Default.List,
    )

    data object Smartlocks : Screen(
        route = "smartlocks",
        labelResourceId = Res.string.smartlock_label,
        icon = Icons.Default.Key,
    )

    /**
     * The route here is "information", which differs from the object name Info. Anything matching
     * on routes must use this exact string.
     */
    data object Info : Screen(
        route = "information",
        labelResourceId = Res.string.info_label,
        icon = Icons.Default.Info,
    )
}

/**
 * The order is Login, Map, Vehicles, Info. Smartlocks is not included, so any code that iterates
 * over screens never reaches it.
 */
val screens = listOf(Screen.Login, Screen.Map, Screen.Vehicles, Screen.Info)
