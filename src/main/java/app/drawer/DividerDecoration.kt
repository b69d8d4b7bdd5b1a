/*
 * Draws a horizontal divider drawable under each visible row of a RecyclerView, spanning the
 * list's padded width with the drawable's intrinsic height.
 */
package app.drawer

import android.content.Context
import android.graphics.Canvas
import android.graphics.drawable.Drawable
import android.view.View
import androidx.recyclerview.widget.RecyclerView
import garuda.android.vpn.R

class DividerDecoration(context: Context) : RecyclerView.ItemDecoration() {
    /**
     * When null, onDraw still walks the children but draws nothing.
     */
    var divider: Drawable? = context.resources.getDrawable(R.drawable.line, null)

    override fun onDraw(
        c: Canvas,
        parent: RecyclerView,
        state: RecyclerView.State
    ) {
        val left = parent.paddingLeft
        val right: Int = parent.width - parent.paddingRight
        val childCount: Int = parent.childCount
        for (i in 0 until childCount) {
            val child: View = parent.getChildAt(i)
            val params =
                child.layoutParams as RecyclerView.LayoutParams
            // Starting after the bottom margin keeps the line outside the row's margin, so a row
            // ending at 200 with margin 8 gets its line from 208.
            val top: Int =
                child.bottom + params.bottomMargin
            val bottom: Int = top + (divider?.intrinsicHeight ?: 0)
            divider?.setBounds(left, top, right, bottom)
            divider?.draw(c)
        }
    }
}
