/*
 * Provides the Android actual getters for the module's name-to-resource registries of drawables,
 * strings, string arrays, plurals and fonts. Each registry is a private lazy map that is built on
 * first access and then shared. The drawable and string maps are filled by their collector
 * functions, while the other three stay empty.
 */
@file:OptIn(InternalResourceApi::class)

package jalranex.shared.generated.resources

import org.jetbrains.compose.resources.DrawableResource
import org.jetbrains.compose.resources.ExperimentalResourceApi
import org.jetbrains.compose.resources.FontResource
import org.jetbrains.compose.resources.InternalResourceApi
import org.jetbrains.compose.resources.PluralStringResource
import org.jetbrains.compose.resources.StringArrayResource
import org.jetbrains.compose.resources.StringResource

/**
 * Filling the map reads every CommonMainDrawable0 property, so the first access to this registry
 * initialises all drawable resources at once.
 */
private val allDrawableResourcesLazy: Map<String, DrawableResource> by lazy {
    val map = mutableMapOf<String, DrawableResource>()
    _collectCommonMainDrawable0Resources(map)
    map
}

private val allStringResourcesLazy: Map<String, StringResource> by lazy {
    val map = mutableMapOf<String, StringResource>()
    _collectCommonMainString0Resources(map)
    map
}

/**
 * No collector runs for this map, so it stays empty, as do the plural and font maps below.
 */
private val allStringArrayResourcesLazy: Map<String, StringArrayResource> by lazy {
    val map = mutableMapOf<String, StringArrayResource>()
    map
}

private val allPluralStringResourcesLazy: Map<String, PluralStringResource> by lazy {
    val map = mutableMapOf<String, PluralStringResource>()
    map
}

private val allFontResourcesLazy: Map<String, FontResource> by lazy {
    val map = mutableMapOf<String, FontResource>()
    map
}

/**
 * Every call returns the same lazily built map.
 */
@ExperimentalResourceApi
actual val Res.allDrawableResources: Map<String, DrawableResource>
    get() = allDrawableResourcesLazy

@ExperimentalResourceApi
actual val Res.allStringResources: Map<String, StringResource>
    get() = allStringResourcesLazy

@ExperimentalResourceApi
actual val Res.allStringArrayResources: Map<String, StringArrayResource>
    get() = allStringArrayResourcesLazy

@ExperimentalResourceApi
actual val Res.allPluralStringResources: Map<String, PluralStringResource>
    get() = allPluralStringResourcesLazy

@ExperimentalResourceApi
actual val Res.allFontResources: Map<String, FontResource>
    get() = allFontResourcesLazy
