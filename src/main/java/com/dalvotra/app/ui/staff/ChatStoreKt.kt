package com.dalvotra.app.ui.staff

/**
 * Top-level vals, so each store is built once, when this file's class loads.
 */
val staffChatStore: ChatStore = ChatStore(StaffRoomsBackend)

val driverChatStore: ChatStore = ChatStore(DriverChatBackend)

val staffDriverChatStore: ChatStore = ChatStore(StaffDriversBackend)
