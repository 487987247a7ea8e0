/*
 * Caches each string resource descriptor in a lazy property, so the matching init function runs
 * only on first read and later reads return the same object. The Res.string accessors and the
 * string collector both read these properties.
 */
package jalranex.shared.generated.resources

import org.jetbrains.compose.resources.StringResource

internal object CommonMainString0 {
  /**
   * Kotlin's lazy is synchronized by default, so concurrent first reads still build only one
   * descriptor.
   */
  public val description_text: StringResource by 
      lazy { init_description_text() }

  public val feedback_label: StringResource by 
      lazy { init_feedback_label() }

  public val home_label: StringResource by 
      lazy { init_home_label() }

  public val info_label: StringResource by 
      lazy { init_info_label() }

  public val login_label: StringResource by 
      lazy { init_login_label() }

  public val map_label: StringResource by 
      lazy { init_map_label() }

  public val shared_app_name: StringResource by 
      lazy { init_shared_app_name() }

  public val shares_label: StringResource by 
      lazy { init_shares_label() }

  public val smartlock_label: StringResource by 
      lazy { init_smartlock_label() }

  public val vehicle_label: StringResource by 
      lazy { init_vehicle_label() }

  public val welcome_message: StringResource by 
      lazy { init_welcome_message() }
}
