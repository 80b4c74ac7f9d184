package de.cytevex.tkm.control.fragments.draghelper

import android.graphics.Canvas
import android.graphics.Point
import android.graphics.drawable.Drawable
import android.view.View

/**
 * Builder of a shadow. This is here implemented special to change the image required for dragging
 * a home icon for door opening.
 *
 */
class DragShadowBuilderDoor(v: View, dragShadow: Drawable) : View.DragShadowBuilder(v) {

    private val shadow: Drawable = dragShadow

    override fun onProvideShadowMetrics(size: Point, touch: Point) {
        // The shadow takes the drawable's intrinsic size, and the finger sits at its centre. For
        // example, a 128×128 drawable gives a touch point of 64,64.
        size.set(shadow.intrinsicWidth, shadow.intrinsicHeight)
        touch.set(shadow.intrinsicWidth /2, shadow.intrinsicHeight /2)
    }

    override fun onDrawShadow(canvas: Canvas) {
        // The drawable draws within its current bounds, which must already cover the shadow size.
        shadow.draw(canvas)
    }
}
