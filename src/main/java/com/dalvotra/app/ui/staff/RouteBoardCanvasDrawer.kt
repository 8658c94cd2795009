package com.dalvotra.app.ui.staff

import androidx.compose.ui.graphics.drawscope.DrawScope

// Draw callback that forwards its captured colors and flags to the route board's draw routine.
class RouteBoardCanvasDrawer(
    val color: Long,
    val firstFlag: Boolean,
    val secondFlag: Boolean,
    val thirdFlag: Boolean,
    val secondColor: Long,
    val thirdColor: Long
) : (DrawScope) -> Any? {

    /**
     * Arguments must stay in drawRouteBoardCanvas's parameter order; the flags share one type, as
     * do the colors, so a swap still compiles.
     */
    override fun invoke(drawScope: DrawScope): Any? {
        return drawRouteBoardCanvas(color, firstFlag, secondFlag, thirdFlag, secondColor, thirdColor, drawScope)
    }
}
