package com.dalvotra.app.ui.staff

/**
 * Top-level vals, so each store is built once, when this file's class loads.
 */
val StaffChatStore: ChatStore = ChatStore(StaffRoomsBackend)

val DriverChatStore: ChatStore = ChatStore(DriverChatBackend)

val StaffDriverChatStore: ChatStore = ChatStore(StaffDriversBackend)
