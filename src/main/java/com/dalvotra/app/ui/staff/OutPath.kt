/*
 * Suspend supplier that returns the captured Out item's path, possibly null.
 */
package com.dalvotra.app.ui.staff

import com.dalvotra.app.ui.staff.ChatStore.Out

internal class OutPath(private val o: Out) : suspend () -> String? {
    override suspend fun invoke(): String? = o.path
}
