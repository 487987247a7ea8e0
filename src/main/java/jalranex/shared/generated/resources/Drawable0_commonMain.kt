/*
 * Declares the module's four drawables. Each gets a Res.drawable accessor that returns the cached
 * CommonMainDrawable0 value, and an init function that builds its descriptor from a "drawable:" id
 * and one file path. The collector registers all four under their bare names for the lazy drawable
 * registry.
 */
package jalranex.shared.generated.resources

import org.jetbrains.compose.resources.DrawableResource
import org.jetbrains.compose.resources.InternalResourceApi

/**
 * Keys match the accessor names; a second put with the same key would replace the earlier entry.
 */
@InternalResourceApi
internal fun _collectCommonMainDrawable0Resources(map: MutableMap<String, DrawableResource>) {
  map.put("app_logo", CommonMainDrawable0.app_logo)
  map.put("favicon", CommonMainDrawable0.favicon)
  map.put("favicon_vector", CommonMainDrawable0.favicon_vector)
  map.put("ic_test_logo", CommonMainDrawable0.ic_test_logo)
}

/**
 * The getter reads through the cached object, so repeated calls return one shared instance.
 */
internal val Res.drawable.app_logo: DrawableResource
  get() = CommonMainDrawable0.app_logo

/**
 * The single item has no qualifiers, so it serves every configuration; an offset and size of -1
 * select the whole XML file rather than a slice.
 */
@OptIn(InternalResourceApi::class)
internal fun init_app_logo(): DrawableResource = org.jetbrains.compose.resources.DrawableResource(
  "drawable:app_logo",
    setOf(
      org.jetbrains.compose.resources.ResourceItem(emptySet(), "composeResources/jalranex.shared.generated.resources/drawable/app_logo.xml", -1, -1),
    )
)

internal val Res.drawable.favicon: DrawableResource
  get() = CommonMainDrawable0.favicon

@OptIn(InternalResourceApi::class)
internal fun init_favicon(): DrawableResource = org.jetbrains.compose.resources.DrawableResource(
  "drawable:favicon",
    setOf(
      org.jetbrains.compose.resources.ResourceItem(emptySet(), "composeResources/jalranex.shared.generated.resources/drawable/favicon.xml", -1, -1),
    )
)

internal val Res.drawable.favicon_vector: DrawableResource
  get() = CommonMainDrawable0.favicon_vector

@OptIn(InternalResourceApi::class)
internal fun init_favicon_vector(): DrawableResource = org.jetbrains.compose.resources.DrawableResource(
  "drawable:favicon_vector",
    setOf(
      org.jetbrains.compose.resources.ResourceItem(emptySet(), "composeResources/jalranex.shared.generated.resources/drawable/favicon_vector.xml", -1, -1),
    )
)

internal val Res.drawable.ic_test_logo: DrawableResource
  get() = CommonMainDrawable0.ic_test_logo

@OptIn(InternalResourceApi::class)
internal fun init_ic_test_logo(): DrawableResource = org.jetbrains.compose.resources.DrawableResource(
  "drawable:ic_test_logo",
    setOf(
      org.jetbrains.compose.resources.ResourceItem(emptySet(), "composeResources/jalranex.shared.generated.resources/drawable/ic_test_logo.xml", -1, -1),
    )
)
