/*
 * Declares maps on Res, for each platform to supply, of its drawable, string, string array, plural
 * string and font resources keyed by String; each is ExperimentalResourceApi, so callers must opt
 * in.
 */
package jalranex.shared.generated.resources

import org.jetbrains.compose.resources.DrawableResource
import org.jetbrains.compose.resources.ExperimentalResourceApi
import org.jetbrains.compose.resources.FontResource
import org.jetbrains.compose.resources.PluralStringResource
import org.jetbrains.compose.resources.StringArrayResource
import org.jetbrains.compose.resources.StringResource

/**
 * Each target's actual must match this receiver, name and type, or the build fails.
 */
@ExperimentalResourceApi
expect val Res.allDrawableResources: Map<String, DrawableResource>

@ExperimentalResourceApi
expect val Res.allStringResources: Map<String, StringResource>

@ExperimentalResourceApi
expect val Res.allStringArrayResources: Map<String, StringArrayResource>

@ExperimentalResourceApi
expect val Res.allPluralStringResources: Map<String, PluralStringResource>

@ExperimentalResourceApi
expect val Res.allFontResources: Map<String, FontResource>
