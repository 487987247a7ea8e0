/*
 * Holds each drawable resource as a lazily created singleton, so each init function runs at most
 * once and every accessor shares one instance.
 */
package jalranex.shared.generated.resources

import org.jetbrains.compose.resources.DrawableResource

internal object CommonMainDrawable0 {
  public val app_logo: DrawableResource by 
      lazy { init_app_logo() }

  public val favicon: DrawableResource by 
      lazy { init_favicon() }

  public val favicon_vector: DrawableResource by 
      lazy { init_favicon_vector() }

  public val ic_test_logo: DrawableResource by 
      lazy { init_ic_test_logo() }
}
