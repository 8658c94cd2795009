/*
 * Holds one trip as the API returns it. Only id and stage are required; every other field is
 * nullable and defaults to null, so a missing key leaves it null. The documents map pairs String
 * keys with Int values. The empty_* fields sit beside their route fields, and money_amount is kept
 * as a String.
 */
package com.dalvotra.app.data.api

data class TripDto(
    val id: Int,
    val stage: String,
    val route_id: Int? = null,
    val route_name: String? = null,
    val destination_text: String? = null,
    val loading_reject_reason: String? = null,
    val loading_confirmed_at: String? = null,
    val money_issued_at: String? = null,
    val money_amount: String? = null,
    val money_currency: String? = null,
    val documents: Map<String, Int>? = null,
    val load_state: String? = null,
    val empty_started_at: String? = null,
    val empty_route_id: Int? = null,
    val empty_route_name: String? = null,
    val empty_destination_text: String? = null
)
