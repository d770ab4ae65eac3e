/*
 * Adapts a list for a spinner whose first item is a legend, not a choice. Row 0 cannot be picked,
 * and it is dimmed both in the closed spinner and in the drop-down list. In the drop-down it also
 * has no background and no check mark. The check mark taken off row 0 is kept in checkMark and put
 * back on later rows. setSelectedIndex chooses which drop-down row is highlighted and checked.
 * Both alpha levels come from dimension resources in init.
 */
package com.lorvinex.adapter

import android.content.Context
import android.graphics.drawable.Drawable
import android.util.TypedValue
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.CheckedTextView
import android.widget.TextView

import androidx.core.content.ContextCompat

import com.lorvinex.smartexp.R

class SpinAdapter<T>(context: Context, textViewResourceId: Int) :
    ArrayAdapter<T>(context, textViewResourceId) {

    private val alphaEmphasisHigh: Float
    private val alphaEmphasisDisabled: Float
    /**
     * Holds the layout's own check mark, taken when row 0 clears it. It stays null until row 0 has
     * been bound as a drop-down row that carries a mark.
     */
    private var checkMark: Drawable? = null
    /**
     * Starts at 0, so no drop-down row is highlighted until it is set, because row 0 never reaches
     * the selected branch.
     */
    private var selectedIndex = 0

    /**
     * Only stores the value, with no range check. Rows show it the next time they are bound in
     * getDropDownView.
     */
    fun setSelectedIndex(position: Int) {
        selectedIndex = position
    }

    override fun isEnabled(position: Int): Boolean {

        // Disable first item
        if (position == 0) {
            return false
        }
        return super.isEnabled(position);
    }

    override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
        val v = super.getView(position, convertView, parent)
        // The item layout must be a TextView, or this cast throws.
        val tv = v as TextView
        val value = TypedValue()

        if (position == 0) {
            parent.context.resources.getValue(R.dimen.alpha_emphasis_disabled, value, true)
            tv.alpha = value.getFloat()
        }

        val item = getItem(position)
        if (item != null) {
            tv.text = item.toString()
        }

        return tv
    }

    override fun getDropDownView(position: Int, convertView: View?, parent: ViewGroup): View {
        val v = super.getDropDownView(position, convertView, parent)
        // The drop-down layout must be a CheckedTextView, or this cast throws.
        val ctv = v as CheckedTextView

        val item = getItem(position)
        // A null item returns the view with whatever state it had when recycled.
        if (item != null) {
            ctv.text = item.toString()

            // First element is legend only
            if (position == 0) {
                ctv.setBackgroundColor(
                    ContextCompat.getColor(
                        parent.context,
                        android.R.color.transparent
                    )
                )
                ctv.alpha = alphaEmphasisDisabled

                // The mark is saved before it is cleared, so a recycled row 0 view can get it back
                // when it is later bound to another row.
                val cmd = ctv.checkMarkDrawable
                if (cmd != null) {
                    checkMark = cmd
                }
                ctv.checkMarkDrawable = null
                ctv.isChecked = false

            } else {
                ctv.alpha = alphaEmphasisHigh

                // For example, if the view row 0 used is reused for row 3, its mark is null and
                // the cached one is restored.
                if (ctv.checkMarkDrawable == null) {
                    ctv.checkMarkDrawable = checkMark
                }

                // With selectedIndex 2, row 2 is highlighted and checked. Every other row is reset
                // to transparent and unchecked, which clears any state left from recycling.
                if (position == selectedIndex) {
                    ctv.setBackgroundColor(
                        ContextCompat.getColor(
                            parent.context,
                            R.color.color_row_selected
                        )
                    )
                    ctv.isChecked = true

                } else {
                    ctv.setBackgroundColor(
                        ContextCompat.getColor(
                            parent.context,
                            android.R.color.transparent
                        )
                    )
                    ctv.isChecked = false
                }
            }
        }
        return ctv
    }

    init {
        val value = TypedValue()
        // Both alphas are read once here, reusing one TypedValue.
        context.resources.getValue(R.dimen.alpha_emphasis_high, value, true)
        alphaEmphasisHigh = value.getFloat()

        context.resources.getValue(R.dimen.alpha_emphasis_disabled, value, true)
        alphaEmphasisDisabled = value.getFloat()
    }
}
