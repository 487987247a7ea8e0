/*
 * Models one serialized payload that combines string-keyed station and bike maps, merchant and
 * user identifiers, HTML text blocks and response status fields.
 */
package eu.evlerex.jalranex.data

import kotlinx.serialization.Serializable

/**
 * No property carries SerialName, so keys must match property names exactly. If a non-null field
 * without a default is missing, decoding throws, while fields with defaults may be absent.
 */
@Serializable
data class shareecopri(
    val stations : Map<String, Stations>? = null,
    val bikes : Map<String, Bikes>? = null,
    val bikes_occupied : Map<String, Bikes>? = null,
    val lastUsed : Map<String, OperatorData>? = null,
    val merchant_id : String,
    val authcookie : String,
    val project_id : String? = null,
    val uri_primary : String,
    val evlerex_version : String,
    val clearing_cache : String,
    val tariff_info_html : String,
    val new_authcoo : String,
    val agb_checked : String,
    val privacy_html : String,
    val bike_info_html : String,
    val init_map : InitMap? = null,
    val lang : String,
    val user_tour : List<String>? = null,
    val agb_html : String,
    val impress_html : String,
    val user_id : String,
    val merchant_message : String? = null,
    val state : String? = null,
    val response_state : String,
    val response_text : String? = null,
    val response : String
)
