/*
 * Data binding adapters that let layout attributes set a view's visibility, enabled state, text
 * appearance and background from bound values.
 */
package com.lorvinex.util

import android.graphics.drawable.ColorDrawable
import android.view.View
import android.widget.TextView
import androidx.annotation.ColorRes
import androidx.annotation.DrawableRes
import androidx.annotation.IntRange
import androidx.annotation.StyleRes
import androidx.core.content.ContextCompat
import androidx.core.widget.TextViewCompat
import androidx.databinding.BindingAdapter

@BindingAdapter("goneUnless")
fun goneUnless(view: View, visible: Boolean) {
    view.visibility = if (visible) View.VISIBLE else View.GONE
}

@BindingAdapter("disabledUnless")
fun disabledUnless(view: View, enabled: Boolean) {
    view.isEnabled = enabled
}

@BindingAdapter("textStyle")
fun setTextViewStyle(textView: TextView, @StyleRes resId: Int) {
    TextViewCompat.setTextAppearance(textView, resId)
}

/**
 * With requireAll false the adapter runs when any subset of the three attributes is set; missing
 * ones arrive as null.
 */
@BindingAdapter(value = ["backgroundDrawable", "backgroundColor", "backgroundAlpha"],
    requireAll = false)
fun setViewBackground(view: View, @DrawableRes backgroundDrawable: Int?,
                      @ColorRes backgroundColor: Int?, @IntRange(from = 0, to = 255) backgroundAlpha: Int?) {
    // A drawable wins when both are given; with neither, the existing background stays.
    if (backgroundDrawable != null) {
        view.background = ContextCompat.getDrawable(view.context, backgroundDrawable)
    } else if (backgroundColor != null) {
        view.background = ColorDrawable(ContextCompat.getColor(view.context, backgroundColor))
    }

    // Alpha applies to the current background even if it was set elsewhere; 128 gives about half
    // opacity.
    if (backgroundAlpha != null) {
        view.background.alpha = backgroundAlpha
    }
}
