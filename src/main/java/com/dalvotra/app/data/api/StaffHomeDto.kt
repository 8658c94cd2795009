package com.dalvotra.app.data.api

data class StaffHomeDto(
    val success: Boolean = false,
    val user: StaffHomeUserDto? = null,
    val can: StaffCanDto = StaffCanDto(),
    val power_enabled: Boolean = false,
    val unread: Int = 0,
    val trackers: StaffTrackerCountsDto? = null,
    val chat_unread: Int = 0,
    val driver_chat_unread: Int = 0,
    val accept_warehouses: List<StaffWarehouseDto> = emptyList(),
    val can_ulugchat_remove: Boolean = false,
    val can_dest_remove: Boolean = false,
    val dest_kinds: List<String> = emptyList()
) {
    val destRemoveAllowed: Boolean get() = can_dest_remove || can_ulugchat_remove
}
