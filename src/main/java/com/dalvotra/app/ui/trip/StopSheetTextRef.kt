package com.dalvotra.app.ui.trip

// Function reference form of stopSheetText bound to the captured formatter.
internal class StopSheetTextRef(
    private val format: (Int, Array<out Any?>) -> String
) : ((Int, Array<out Any?>) -> String) {
    /**
     * The spread passes each element to stopSheetText separately, not as one array.
     */
    override fun invoke(id: Int, args: Array<out Any?>): String = stopSheetText(format, id, *args)
}
