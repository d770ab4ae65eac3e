/*
 * Gives a RecyclerView item-level click and long-click callbacks by setting shared View listeners
 * on each child as it attaches to the window. One instance is stored per RecyclerView in a view
 * tag. addTo returns that instance or creates one, and the constructor stores itself in the tag
 * and registers for child attach events. Clicks are turned into the child's bindingAdapterPosition
 * and passed on with the stored isUnclaimed flag. removeFrom unregisters the instance and clears
 * the tag.
 */
package com.lorvinex.util

import android.view.View
import androidx.recyclerview.widget.RecyclerView
import com.lorvinex.smartexp.R

class ItemClickSupport private constructor(
    private val mRecyclerView: RecyclerView,
    private var isUnclaimed: Boolean = false
) {
    interface OnItemClickListener {
        fun onItemClicked(recyclerView: RecyclerView, position: Int, v: View, isUnclaimed: Boolean)
    }

    interface OnItemLongClickListener {
        fun onItemLongClicked(recyclerView: RecyclerView, position: Int, v: View): Boolean
    }

    private var mOnItemClickListener: OnItemClickListener? = null
    private var mOnItemLongClickListener: OnItemLongClickListener? = null
    /**
     * The callback is read at click time, so replacing it later affects children that are already
     * wired. The position can be RecyclerView.NO_POSITION while an item is being removed.
     */
    private val mOnClickListener = View.OnClickListener { v: View ->
        val listener = mOnItemClickListener
        listener?.onItemClicked(
            mRecyclerView,
            mRecyclerView.getChildViewHolder(v).bindingAdapterPosition,
            v,
            isUnclaimed,
        )
    }
    /**
     * With no callback this returns false, so the long press is not consumed.
     */
    private val mOnLongClickListener = View.OnLongClickListener { v: View ->
        val listener = mOnItemLongClickListener
        listener?.onItemLongClicked(
            mRecyclerView,
            mRecyclerView.getChildViewHolder(v).bindingAdapterPosition,
            v,
        ) ?: false
    }
    private val mAttachListener: RecyclerView.OnChildAttachStateChangeListener =
        object : RecyclerView.OnChildAttachStateChangeListener {
            // Listeners are set only if a callback exists when the child attaches. Set callbacks
            // right after addTo, before children are laid out. Children attached earlier pick them
            // up only on reattach. These calls replace any click listener the adapter put on the
            // item's root view.
            override fun onChildViewAttachedToWindow(view: View) {
                if (mOnItemClickListener != null) {
                    view.setOnClickListener(mOnClickListener)
                }
                if (mOnItemLongClickListener != null) {
                    view.setOnLongClickListener(mOnLongClickListener)
                }
            }

            override fun onChildViewDetachedFromWindow(view: View) {}
        }

    fun setOnItemClickListener(listener: OnItemClickListener?): ItemClickSupport {
        mOnItemClickListener = listener
        return this
    }

    /**
     * The flag applies to all later clicks. The one-argument overload keeps whatever flag was set
     * before.
     */
    fun setOnItemClickListener(
        listener: OnItemClickListener?,
        unclaimed: Boolean,
    ): ItemClickSupport {
        mOnItemClickListener = listener
        this.isUnclaimed = unclaimed
        return this
    }

    fun setOnItemLongClickListener(listener: OnItemLongClickListener?): ItemClickSupport {
        mOnItemLongClickListener = listener
        return this
    }

    /**
     * Listeners already set on children stay in place. Only future attaches stop being wired.
     */
    private fun detach(view: RecyclerView) {
        view.removeOnChildAttachStateChangeListener(mAttachListener)
        view.setTag(R.id.item_click_support, null)
    }

    init {
        mRecyclerView.setTag(R.id.item_click_support, this)
        mRecyclerView.addOnChildAttachStateChangeListener(mAttachListener)
    }

    companion object {
        @JvmStatic
        fun addTo(view: RecyclerView): ItemClickSupport {
            val existing = view.getTag(R.id.item_click_support) as? ItemClickSupport
            // An existing instance is returned with its callbacks and flag unchanged.
            return existing ?: ItemClickSupport(view)
        }

        /**
         * Returns null when nothing was attached.
         */
        fun removeFrom(view: RecyclerView): ItemClickSupport? {
            val support = view.getTag(R.id.item_click_support) as? ItemClickSupport
            if (support != null) {
                support.detach(view)
                return support
            }
            return null
        }
    }
}
