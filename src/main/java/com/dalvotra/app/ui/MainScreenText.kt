package com.dalvotra.app.ui

import android.content.Context

/** A main-screen string with its format arguments. */
internal fun mainScreenString(context: Context, id: Int, vararg args: Any?): String =
    context.getString(id, *args)

/** A main-screen string without format arguments. */
internal fun s(context: Context, id: Int): String = mainScreenString(context, id)

@JvmName("sOf")
internal fun Context.s(id: Int): String = mainScreenString(this, id)
