package com.dalvotra.stub

import com.dalvotra.stub.FleetServer.Call
import com.dalvotra.stub.FleetServer.Reply

// Fleet server stand-in: chats. A driver's chat with the dispatchers (drivers/me/chat/… for the
// driver, admin/driver-chats/… for staff) and the staff rooms (admin/chat/…) share one model.

internal const val CHAT_TEXT_LIMIT = 2000
internal const val CHAT_VOICE_SEC = 180
internal const val CHAT_MAX_BYTES = 20L * 1024 * 1024

internal val CHAT_LIMITS = mapOf("text" to CHAT_TEXT_LIMIT, "voice_sec" to CHAT_VOICE_SEC)

/** The chat login of a driver; staff write under their own login. */
internal fun driverLogin(d: Driver): String = "driver:${d.id}"

internal fun FleetServer.messageJson(m: Message, viewer: String): Map<String, Any?> = mapOf(
    "id" to m.id, "user_name" to m.author,
    "mine" to (m.login == viewer), "kind" to m.kind, "text" to m.text, "duration_s" to m.durationS,
    "url" to m.key?.let(::uploadUrl), "at" to m.at, "login" to m.login,
    "author" to if (m.login.startsWith("driver:")) "driver" else "staff",
)

internal fun unread(chat: Chat, reader: String): Int =
    chat.messages.count { it.login != reader && it.id > (chat.read[reader] ?: 0L) }

internal fun lastJson(chat: Chat): Map<String, Any?>? = chat.messages.lastOrNull()?.let {
    mapOf("id" to it.id, "kind" to it.kind, "at" to it.at, "user" to it.author, "author" to
        if (it.login.startsWith("driver:")) "driver" else "staff", "login" to it.login, "text" to it.text)
}

/** A page of messages, oldest first: the newest [limit] before `before`, or the first after `after`. */
internal fun FleetServer.messagePage(chat: Chat, viewer: String, call: Call): Reply {
    val after = call.query["after"]?.toLongOrNull()
    val before = call.query["before"]?.toLongOrNull()
    val limit = call.query["limit"]?.toIntOrNull() ?: 50
    val matching = chat.messages.filter { (after == null || it.id > after) && (before == null || it.id < before) }
    val page = if (after != null) matching.take(limit) else matching.takeLast(limit)
    return ok(mapOf("more" to (matching.size > page.size), "messages" to page.map { messageJson(it, viewer) }))
}

/** Adds a message; a repeated client id gets the message it made the first time. */
internal fun FleetServer.post(chat: Chat, login: String, author: String, call: Call): Reply {
    val clientId = call.text("client_id")
    val text = call.text("text")?.trim().orEmpty()
    chat.messages.firstOrNull { clientId != null && it.clientId == clientId && it.login == login }
        ?.let { return ok(mapOf("message" to messageJson(it, login))) }
    return when {
        text.isEmpty() -> fail(400, "empty message")
        text.length > CHAT_TEXT_LIMIT -> fail(400, "message too long", "bad_size")
        else -> ok(mapOf("message" to messageJson(write(chat, login, author, text, clientId), login)))
    }
}

internal fun FleetServer.write(chat: Chat, login: String, author: String, text: String?, clientId: String? = null): Message =
    Message(newId().toLong(), login, author, "text", text, clientId, now()).also {
        chat.messages += it
        chat.read[login] = it.id
    }

internal fun FleetServer.startUpload(chat: Chat, login: String, call: Call): Reply {
    val clientId = call.text("client_id")
    val kind = call.text("kind")
    val size = call.long("size") ?: 0
    chat.messages.firstOrNull { clientId != null && it.clientId == clientId && it.login == login }
        ?.let { return ok(mapOf("upload" to null, "message" to messageJson(it, login))) }
    val pending = chat.uploads.firstOrNull { clientId != null && it.clientId == clientId }
    return when {
        pending != null -> ok(mapOf("upload" to chatUploadJson(pending), "message" to null))
        !chat.media -> fail(403, "media are off in this chat", "media_disabled")
        kind != "photo" && kind != "voice" -> fail(400, "unknown kind", "bad_kind")
        size <= 0 || size > CHAT_MAX_BYTES -> fail(413, "file too big", "bad_size")
        kind == "voice" && (call.int("duration_s") ?: 0) > CHAT_VOICE_SEC -> fail(400, "voice too long", "bad_size")
        else -> {
            val id = newId()
            val upload = Upload(id, kind, size, clientId, "chat-$id", call.int("duration_s"), call.text("mime"))
            chat.uploads += upload
            ok(mapOf("upload" to chatUploadJson(upload), "message" to null))
        }
    }
}

private fun FleetServer.chatUploadJson(u: Upload): Map<String, Any?> =
    mapOf("id" to u.id, "url" to uploadUrl(u.key), "headers" to mapOf("Content-Type" to u.mime))

/** Turns an uploaded file into a message of the chat that holds upload [id]. */
internal fun FleetServer.finishUpload(chats: List<Chat>, id: Long?, login: String, author: String): Reply {
    val chat = chats.firstOrNull { c -> c.uploads.any { it.id.toLong() == id } } ?: return fail(404, "unknown upload")
    val upload = chat.uploads.first { it.id.toLong() == id }
    chat.messages.firstOrNull { it.key == upload.key }?.let { return ok(mapOf("message" to messageJson(it, login))) }
    if (files[upload.key] == null) return fail(409, "file not uploaded", "not_uploaded")
    upload.status = "done"
    val message = Message(newId().toLong(), login, author, upload.kind, null, upload.clientId, now())
    message.durationS = upload.durationS
    message.key = upload.key
    chat.messages += message
    chat.read[login] = message.id
    return ok(mapOf("message" to messageJson(message, login)))
}

internal fun FleetServer.mediaUrl(chats: List<Chat>, id: Long?): Reply =
    chats.flatMap { it.messages }.firstOrNull { it.id == id && it.key != null }
        ?.let { ok(mapOf("url" to uploadUrl(it.key!!))) } ?: fail(404, "no such media")

/** Moves [reader]'s read mark up to `last_id`; returns what is left unread. */
internal fun markRead(chat: Chat, reader: String, call: Call): Int {
    val last = call.long("last_id") ?: 0L
    chat.read[reader] = maxOf(chat.read[reader] ?: 0L, last)
    return unread(chat, reader)
}

/** Runs [block] on the driver's chat; 403 "chat_closed" while the dispatchers have none open. */
private fun FleetServer.driverChat(call: Call, block: (Driver, Chat) -> Reply): Reply = asDriver(call, working = false) { d ->
    val chat = d.chat?.takeIf { it.open } ?: return@asDriver fail(403, "chat closed", "chat_closed")
    block(d, chat)
}

private fun FleetServer.summary(d: Driver, chat: Chat): Reply =
    ok(mapOf("unread" to unread(chat, driverLogin(d)), "media" to chat.media, "limits" to CHAT_LIMITS))

internal fun FleetServer.serveDriverChat() {
    on("GET", "drivers/me/chat") { call -> driverChat(call) { d, chat -> summary(d, chat) } }

    on("GET", "drivers/me/chat/messages") { call ->
        driverChat(call) { d, chat -> messagePage(chat, driverLogin(d), call) }
    }

    on("POST", "drivers/me/chat/messages") { call ->
        driverChat(call) { d, chat -> post(chat, driverLogin(d), d.name, call) }
    }

    on("POST", "drivers/me/chat/read") { call ->
        driverChat(call) { d, chat ->
            markRead(chat, driverLogin(d), call)
            summary(d, chat)
        }
    }

    on("POST", "drivers/me/chat/uploads") { call ->
        driverChat(call) { d, chat -> startUpload(chat, driverLogin(d), call) }
    }

    on("POST", "drivers/me/chat/uploads/{id}/done") { call ->
        driverChat(call) { d, chat -> finishUpload(listOf(chat), call.id(), driverLogin(d), d.name) }
    }

    on("GET", "drivers/me/chat/messages/{id}/url") { call ->
        driverChat(call) { _, chat -> mediaUrl(listOf(chat), call.id()) }
    }
}

/** Runs [block] on the driver chat named in the path. */
private fun FleetServer.staffDriverChat(call: Call, block: (StaffUser, Driver, Chat) -> Reply): Reply = asStaff(call) { user ->
    val driver = drivers.values.firstOrNull { it.chat?.id?.toLong() == call.id() }
        ?: return@asStaff fail(404, "unknown chat")
    block(user, driver, driver.chat!!)
}

private fun FleetServer.staffRoom(call: Call, block: (StaffUser, Chat) -> Reply): Reply = asStaff(call) { user ->
    rooms.firstOrNull { it.id.toLong() == call.id() }?.let { block(user, it) } ?: fail(404, "unknown room")
}

internal fun FleetServer.driverChatJson(d: Driver, reader: String): Map<String, Any?> = mapOf(
    "chat_id" to d.chat?.id, "driver_id" to d.id.toLong(), "driver_name" to d.name, "plate" to d.vehicle?.plate,
    "is_demo" to false, "deleted" to (d.deleteRequestedAt != null), "open" to (d.chat?.open == true),
    "unread" to (d.chat?.let { unread(it, reader) } ?: 0), "last" to d.chat?.let(::lastJson),
    "phones" to d.phones.mapNotNull { it["phone"] as? String },
)

internal fun FleetServer.serveStaffChats() {
    on("GET", "admin/chat/rooms") { call ->
        asStaff(call) { user ->
            ok(mapOf("rooms" to rooms.map {
                mapOf("id" to it.id, "title" to it.title, "unread" to unread(it, user.login), "last" to lastJson(it))
            }, "unread" to rooms.sumOf { unread(it, user.login) }, "media" to true, "limits" to CHAT_LIMITS))
        }
    }

    on("GET", "admin/chat/rooms/{id}/messages") { call ->
        staffRoom(call) { user, room -> messagePage(room, user.login, call) }
    }

    on("POST", "admin/chat/rooms/{id}/messages") { call ->
        staffRoom(call) { user, room -> post(room, user.login, user.fullName, call) }
    }

    on("POST", "admin/chat/rooms/{id}/uploads") { call ->
        staffRoom(call) { user, room -> startUpload(room, user.login, call) }
    }

    on("POST", "admin/chat/uploads/{id}/done") { call ->
        asStaff(call) { user -> finishUpload(rooms, call.id(), user.login, user.fullName) }
    }

    on("GET", "admin/chat/messages/{id}/url") { call -> asStaff(call) { mediaUrl(rooms, call.id()) } }

    on("POST", "admin/chat/rooms/{id}/read") { call ->
        staffRoom(call) { user, room -> ok(mapOf("unread" to markRead(room, user.login, call))) }
    }

    on("GET", "admin/driver-chats") { call ->
        asStaff(call) { user ->
            val q = call.query["q"]?.trim()?.lowercase().orEmpty()
            val list = drivers.values.filter { d ->
                d.status != "pending" && (q.isEmpty() || d.name.lowercase().contains(q) ||
                    d.vehicle?.plate?.lowercase()?.contains(q) == true || d.phones.any { "${it["phone"]}".contains(q) })
            }.sortedByDescending { it.chat?.messages?.lastOrNull()?.id ?: 0L }
            val chats = drivers.values.mapNotNull { it.chat }
            ok(mapOf("chats" to list.map { driverChatJson(it, user.login) },
                "unread" to chats.sumOf { unread(it, user.login) }, "media" to true, "limits" to CHAT_LIMITS))
        }
    }

    on("POST", "admin/driver-chats/open") { call ->
        asStaff(call) { user ->
            val driver = drivers[call.int("driver_id")] ?: return@asStaff fail(404, "unknown driver")
            openChat(driver)
            ok(mapOf("chat" to driverChatJson(driver, user.login)))
        }
    }

    on("GET", "admin/driver-chats/{id}/messages") { call ->
        staffDriverChat(call) { user, _, chat -> messagePage(chat, user.login, call) }
    }

    on("POST", "admin/driver-chats/{id}/messages") { call ->
        staffDriverChat(call) { user, _, chat ->
            if (!chat.open) fail(403, "chat closed", "chat_closed") else post(chat, user.login, user.fullName, call)
        }
    }

    on("POST", "admin/driver-chats/{id}/uploads") { call ->
        staffDriverChat(call) { user, _, chat ->
            if (!chat.open) fail(403, "chat closed", "chat_closed") else startUpload(chat, user.login, call)
        }
    }

    on("POST", "admin/driver-chats/uploads/{id}/done") { call ->
        asStaff(call) { user -> finishUpload(drivers.values.mapNotNull { it.chat }, call.id(), user.login, user.fullName) }
    }

    on("GET", "admin/driver-chats/messages/{id}/url") { call ->
        asStaff(call) { mediaUrl(drivers.values.mapNotNull { it.chat }, call.id()) }
    }

    on("POST", "admin/driver-chats/{id}/read") { call ->
        staffDriverChat(call) { user, _, chat -> ok(mapOf("unread" to markRead(chat, user.login, call))) }
    }
}

/** The driver's chat, made or reopened. */
internal fun FleetServer.openChat(d: Driver): Chat =
    (d.chat ?: Chat(newId(), d.name).also { d.chat = it }).also { it.open = true }
