package jalranex.shared.generated.resources

import org.jetbrains.compose.resources.ExperimentalResourceApi
import org.jetbrains.compose.resources.InternalResourceApi
import org.jetbrains.compose.resources.getResourceUri
import org.jetbrains.compose.resources.readResourceBytes

/**
 * Paths given to readBytes and getUri are appended directly to the module prefix, so they must not
 * start with a slash.
 */
object Res {
  /**
   * Reads the bytes of a file relative to this module's compose resources directory.
   */
  @OptIn(InternalResourceApi::class)
  @ExperimentalResourceApi
  suspend fun readBytes(path: String): ByteArray =
      readResourceBytes("composeResources/jalranex.shared.generated.resources/" + path)

  /**
   * Returns the URI of a file relative to this module's compose resources directory.
   */
  @OptIn(InternalResourceApi::class)
  @ExperimentalResourceApi
  fun getUri(path: String): String =
      getResourceUri("composeResources/jalranex.shared.generated.resources/" + path)

  /**
   * Empty holders that the generated extension properties attach to, such as
   * Res.string.home_label.
   */
  object string {
  }
  object plurals {
  }
  object array {
  }
  object drawable {
  }
  object font {
  }
}
