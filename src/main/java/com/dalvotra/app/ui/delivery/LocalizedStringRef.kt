package com.dalvotra.app.ui.delivery

import android.content.Context

/**
 * args are spread into getString as format arguments for the resource.
 */
internal fun Context.localString(id: Int, vararg args: Any): String = getString(id, *args)

/**
 * Adapts localString to an array-taking function that callers can pass around.
 */
private fun t(context: Context): (Int, Array<Any>) -> String = { id, args -> context.localString(id, *args) }
