/*
 * Wraps mainScreenString as a two-argument function value, formatting a resource id with its
 * arguments through the held Context.
 */
package com.dalvotra.app.ui

import android.content.Context

internal class MainScreenStringFunction(
    private val context: Context,
) : (Int, Array<Any>) -> String {
    override fun invoke(id: Int, args: Array<Any>): String =
        mainScreenString(context, id, *args)
}
