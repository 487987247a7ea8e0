/*
 * Describes the module's eleven strings, all stored in one packed values file. Each string gets a
 * Res.string accessor that returns the cached CommonMainString0 descriptor, and an init function
 * that gives a "string:" id, the bare key and a byte slice of that file. The collector registers
 * all eleven under their keys for the lazy string registry, which touches every cached descriptor
 * on first use.
 */
package jalranex.shared.generated.resources

import org.jetbrains.compose.resources.InternalResourceApi
import org.jetbrains.compose.resources.StringResource

/**
 * mutableMapOf keeps insertion order, which here is alphabetical by key; lookups are by key, so
 * the order does not change results.
 */
@InternalResourceApi
internal fun _collectCommonMainString0Resources(map: MutableMap<String, StringResource>) {
  map.put("description_text", CommonMainString0.description_text)
  map.put("feedback_label", CommonMainString0.feedback_label)
  map.put("home_label", CommonMainString0.home_label)
  map.put("info_label", CommonMainString0.info_label)
  map.put("login_label", CommonMainString0.login_label)
  map.put("map_label", CommonMainString0.map_label)
  map.put("shared_app_name", CommonMainString0.shared_app_name)
  map.put("shares_label", CommonMainString0.shares_label)
  map.put("smartlock_label", CommonMainString0.smartlock_label)
  map.put("vehicle_label", CommonMainString0.vehicle_label)
  map.put("welcome_message", CommonMainString0.welcome_message)
}

/**
 * The accessor delegates to the cached object rather than calling init_ directly, so every caller
 * sees the same descriptor.
 */
internal val Res.string.description_text: StringResource
  get() = CommonMainString0.description_text

/**
 * The item reads 56 bytes starting at offset 10 of strings.commonMain.cvr, covering bytes 10 to
 * 65. Its empty qualifier set makes it the only, default variant.
 */
@OptIn(InternalResourceApi::class)
internal fun init_description_text(): StringResource = org.jetbrains.compose.resources.StringResource(
  "string:description_text", "description_text",
    setOf(
      org.jetbrains.compose.resources.ResourceItem(setOf(), "composeResources/jalranex.shared.generated.resources/values/strings.commonMain.cvr", 10, 56),
    )
)

internal val Res.string.feedback_label: StringResource
  get() = CommonMainString0.feedback_label

/**
 * Slices lie back to back with one byte skipped between them: the previous slice ends at byte 65,
 * byte 66 is skipped, and this one covers bytes 67 to 100.
 */
@OptIn(InternalResourceApi::class)
internal fun init_feedback_label(): StringResource = org.jetbrains.compose.resources.StringResource(
  "string:feedback_label", "feedback_label",
    setOf(
      org.jetbrains.compose.resources.ResourceItem(setOf(), "composeResources/jalranex.shared.generated.resources/values/strings.commonMain.cvr", 67, 34),
    )
)

internal val Res.string.home_label: StringResource
  get() = CommonMainString0.home_label

/**
 * 67 + 34 = 101, so after skipping byte 101 this 26-byte slice starts at 102.
 */
@OptIn(InternalResourceApi::class)
internal fun init_home_label(): StringResource = org.jetbrains.compose.resources.StringResource(
  "string:home_label", "home_label",
    setOf(
      org.jetbrains.compose.resources.ResourceItem(setOf(), "composeResources/jalranex.shared.generated.resources/values/strings.commonMain.cvr", 102, 26),
    )
)

internal val Res.string.info_label: StringResource
  get() = CommonMainString0.info_label

/**
 * 102 + 26 = 128, so this 26-byte slice starts at 129.
 */
@OptIn(InternalResourceApi::class)
internal fun init_info_label(): StringResource = org.jetbrains.compose.resources.StringResource(
  "string:info_label", "info_label",
    setOf(
      org.jetbrains.compose.resources.ResourceItem(setOf(), "composeResources/jalranex.shared.generated.resources/values/strings.commonMain.cvr", 129, 26),
    )
)

internal val Res.string.login_label: StringResource
  get() = CommonMainString0.login_label

/**
 * 129 + 26 = 155, so this 27-byte slice starts at 156.
 */
@OptIn(InternalResourceApi::class)
internal fun init_login_label(): StringResource = org.jetbrains.compose.resources.StringResource(
  "string:login_label", "login_label",
    setOf(
      org.jetbrains.compose.resources.ResourceItem(setOf(), "composeResources/jalranex.shared.generated.resources/values/strings.commonMain.cvr", 156, 27),
    )
)

internal val Res.string.map_label: StringResource
  get() = CommonMainString0.map_label

/**
 * 156 + 27 = 183, so this 25-byte slice starts at 184.
 */
@OptIn(InternalResourceApi::class)
internal fun init_map_label(): StringResource = org.jetbrains.compose.resources.StringResource(
  "string:map_label", "map_label",
    setOf(
      org.jetbrains.compose.resources.ResourceItem(setOf(), "composeResources/jalranex.shared.generated.resources/values/strings.commonMain.cvr", 184, 25),
    )
)

internal val Res.string.shared_app_name: StringResource
  get() = CommonMainString0.shared_app_name

/**
 * 184 + 25 = 209, so this 55-byte slice covers bytes 210 to 264.
 */
@OptIn(InternalResourceApi::class)
internal fun init_shared_app_name(): StringResource = org.jetbrains.compose.resources.StringResource(
  "string:shared_app_name", "shared_app_name",
    setOf(
      org.jetbrains.compose.resources.ResourceItem(setOf(), "composeResources/jalranex.shared.generated.resources/values/strings.commonMain.cvr", 210, 55),
    )
)

internal val Res.string.shares_label: StringResource
  get() = CommonMainString0.shares_label

/**
 * It starts at 266, after the skipped byte 265. Changing an earlier size without moving the later
 * offsets would make slices overlap or skip bytes.
 */
@OptIn(InternalResourceApi::class)
internal fun init_shares_label(): StringResource = org.jetbrains.compose.resources.StringResource(
  "string:shares_label", "shares_label",
    setOf(
      org.jetbrains.compose.resources.ResourceItem(setOf(), "composeResources/jalranex.shared.generated.resources/values/strings.commonMain.cvr", 266, 36),
    )
)

internal val Res.string.smartlock_label: StringResource
  get() = CommonMainString0.smartlock_label

/**
 * 266 + 36 = 302, so this 35-byte slice starts at 303.
 */
@OptIn(InternalResourceApi::class)
internal fun init_smartlock_label(): StringResource = org.jetbrains.compose.resources.StringResource(
  "string:smartlock_label", "smartlock_label",
    setOf(
      org.jetbrains.compose.resources.ResourceItem(setOf(), "composeResources/jalranex.shared.generated.resources/values/strings.commonMain.cvr", 303, 35),
    )
)

internal val Res.string.vehicle_label: StringResource
  get() = CommonMainString0.vehicle_label

/**
 * 303 + 35 = 338, so this 37-byte slice starts at 339.
 */
@OptIn(InternalResourceApi::class)
internal fun init_vehicle_label(): StringResource = org.jetbrains.compose.resources.StringResource(
  "string:vehicle_label", "vehicle_label",
    setOf(
      org.jetbrains.compose.resources.ResourceItem(setOf(), "composeResources/jalranex.shared.generated.resources/values/strings.commonMain.cvr", 339, 37),
    )
)

internal val Res.string.welcome_message: StringResource
  get() = CommonMainString0.welcome_message

/**
 * This is the last slice: it starts at 377, after 339 + 37 = 376, and ends at byte 377 + 35 - 1 =
 * 411.
 */
@OptIn(InternalResourceApi::class)
internal fun init_welcome_message(): StringResource = org.jetbrains.compose.resources.StringResource(
  "string:welcome_message", "welcome_message",
    setOf(
      org.jetbrains.compose.resources.ResourceItem(setOf(), "composeResources/jalranex.shared.generated.resources/values/strings.commonMain.cvr", 377, 35),
    )
)
