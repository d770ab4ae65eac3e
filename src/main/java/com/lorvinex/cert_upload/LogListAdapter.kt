/*
 * Shows a list of LogListItem entries in a RecyclerView, one text row per entry, and puts a
 * context menu with copy, log level and clear actions on each row. ListAdapter takes each
 * submitted list and uses DiffCallback to work out which rows changed. onCreateViewHolder inflates
 * a row and onBindViewHolder hands the item at a position to ViewHolder.bind. bind writes the
 * timestamp and message and picks alpha and text color from the item's level, so recycled rows
 * must have both set again on every bind.
 */
package com.lorvinex.cert_upload

import android.util.TypedValue
import android.view.ContextMenu
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.DiffUtil
import androidx.recyclerview.widget.ListAdapter
import androidx.recyclerview.widget.RecyclerView
import com.lorvinex.smartexp.R
import com.lorvinex.smartexp.databinding.LogListItemBinding
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

class LogListAdapter : ListAdapter<LogListItem, LogListAdapter.ViewHolder>(DiffCallback()) {
    /**
     * Base holder for a row that is filled from one item of type T; ViewHolder below is its only
     * subclass here.
     */
    abstract class BindableViewHolder<T>(itemView: View) : RecyclerView.ViewHolder(itemView) {
        abstract fun bind(item: T)
    }

    private class DiffCallback : DiffUtil.ItemCallback<LogListItem>() {
        /**
         * Two entries count as the same row when their hash codes match; for this data class the
         * hash is computed from level, msg and timestamp, so changing any field makes the entry a
         * new row rather than an update.
         */
        override fun areItemsTheSame(oldItem: LogListItem, newItem: LogListItem): Boolean {
            return oldItem.hashCode() == newItem.hashCode()
        }

        /**
         * Data class equality compares level, msg and timestamp, so this is true only when all
         * three match.
         */
        override fun areContentsTheSame(oldItem: LogListItem, newItem: LogListItem): Boolean {
            return oldItem == newItem
        }
    }

    /**
     * ViewHolder is used to cache the item views.
     */
    inner class ViewHolder(private val binding: LogListItemBinding) :
        BindableViewHolder<LogListItem>(binding.root), View.OnCreateContextMenuListener {
        /**
         * Starts each row at high-emphasis alpha, read from a dimension resource as a float, and
         * registers this holder to build the row's context menu.
         */
        init {
            TypedValue().let {
                binding.root.resources.getValue(R.dimen.alpha_emphasis_high, it, true)
                binding.logEntry.alpha = it.float
            }

            binding.logEntry.setOnCreateContextMenuListener(this)
        }

        override fun bind(item: LogListItem) {
            val signal = TypedValue()

            // Placeholder entries get empty text and return before alpha and color are set, so the
            // row keeps whatever alpha and color the recycled view last had.
            if (item.level == LogListItem.NONE) {
                binding.logEntry.text = ""
                return
            }

            // Row text is the timestamp in the device's time zone, to the millisecond, then a
            // space and the message.
            binding.logEntry.text =
                String.format("%s %s",
                              SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.US).format(Date(item.timestamp)),
                              item.msg)

            // Resets alpha to high before the level check, since a recycled row may still carry
            // the lower alpha of a VERBOSE or DEBUG entry; only those two levels lower it again
            // below.
            binding.root.resources.getValue(R.dimen.alpha_emphasis_high, signal, true)
            binding.logEntry.alpha = signal.float

            when (item.level) {
                LogListItem.VERBOSE -> {
                    binding.root.resources.getValue(R.dimen.alpha_emphasis_disabled, signal, true)
                    binding.logEntry.alpha = signal.float

                    binding.logEntry.setTextColor(ContextCompat.getColor(binding.logEntry.context,
                                                                         R.color.color_on_surface))
                }
                LogListItem.DEBUG -> {
                    binding.root.resources.getValue(R.dimen.alpha_emphasis_medium, signal, true)
                    binding.logEntry.alpha = signal.float

                    binding.logEntry.setTextColor(ContextCompat.getColor(binding.logEntry.context,
                                                                         R.color.color_on_surface))
                }
                LogListItem.INFO -> {
                    binding.logEntry.setTextColor(ContextCompat.getColor(binding.logEntry.context,
                                                                         R.color.color_on_surface))
                }
                LogListItem.SUCCESS -> {
                    binding.logEntry.setTextColor(ContextCompat.getColor(binding.logEntry.context,
                                                                         R.color.color_success))
                }
                LogListItem.WARNING -> {
                    binding.logEntry.setTextColor(ContextCompat.getColor(binding.logEntry.context,
                                                                         R.color.color_warning))
                }
                LogListItem.ERROR -> {
                    binding.logEntry.setTextColor(ContextCompat.getColor(binding.logEntry.context,
                                                                         R.color.color_error))
                }
                else -> {
                    // Any level not matched above, such as 7, gets the plain surface color at high
                    // alpha.
                    binding.logEntry.setTextColor(ContextCompat.getColor(binding.logEntry.context,
                                                                         R.color.color_on_surface))

                }
            }
        }

        override fun onCreateContextMenu(menu: ContextMenu?, v: View?,
                                                  menuInfo: ContextMenu.ContextMenuInfo?) {
            // All three items use group 0 and order 0, so they appear in the order added; the ids
            // tell which action was picked.
            menu?.add(0, R.id.ctx_menu_copy_log, 0, R.string.cu_copy_log_to_clip)
            menu?.add(0, R.id.ctx_menu_change_loglevel, 0, R.string.cu_change_log_level)
            menu?.add(0, R.id.ctx_menu_clear_log, 0, R.string.cu_clear_log)
        }
    }

    /**
     * Called when RecyclerView needs a new [ViewHolder] of the given type to represent
     * an item.
     * @param parent The ViewGroup into which the new View will be added
     * @param viewType The view type of the new View
     * @return A new ViewHolder that holds a View of the given view type
     */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        // attachToRoot is false because RecyclerView attaches the row view itself.
        val binding =
            LogListItemBinding.inflate(LayoutInflater.from(parent.context),
                                       parent,
                                       false)

        return ViewHolder(binding)
    }

    /**
     * Binds a RecyclerView [ViewHolder] at the given position to the [LogListItem]
     * for the relevant position of the list.
     * @param holder The RecyclerView ViewHolder
     * @param position The position of the item in the list
     */
    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        // getItem reads from the list last submitted to the adapter.
        val item = getItem(position)

        holder.bind(item)
    }
}
