/*
 * Shows log entries in a RecyclerView, one styled line per entry. ListAdapter diffs submitted
 * lists with DiffCallback, onCreateViewHolder inflates a row, and onBindViewHolder hands the entry
 * to ViewHolder.bind. bind builds a colored, multi-span string from the timestamp, type marker,
 * optional incomplete tag and message text. Each row also registers a context menu offering copy,
 * send and clear actions, and largeScreen only switches the timestamp format.
 */
package com.lorvinex.modem_log

import android.text.SpannableStringBuilder
import android.text.style.ForegroundColorSpan
import android.text.style.TextAppearanceSpan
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

class LogMsgListAdapter(private val largeScreen: Boolean) :
    ListAdapter<LogMsg, LogMsgListAdapter.ViewHolder>(DiffCallback()) {

    /**
     * Generic base for holders that are filled from one item; ViewHolder is its LogMsg form.
     */
    abstract class BindableViewHolder<T>(itemView: View) :
        RecyclerView.ViewHolder(itemView) {
        abstract fun bind(item: T)
    }

    inner class ViewHolder(private val binding: LogListItemBinding) :
        BindableViewHolder<LogMsg>(binding.root), View.OnCreateContextMenuListener {
        init {
            // Reads the high-emphasis alpha as a float dimension, resolving references. It applies
            // this to the entry text once per holder rather than on every bind.
            val value = TypedValue()
            binding.root.resources.getValue(R.dimen.alpha_emphasis_high, value, true)
            binding.logEntry.alpha = value.float
            binding.logEntry.setOnCreateContextMenuListener(this)
        }

        override fun bind(item: LogMsg) {
            // Clears the row so that a recycled holder does not keep a previous entry's text.
            if (item.msgType == LogMsg.NONE) {
                binding.logEntry.text = ""
                return
            }

            val entry = SpannableStringBuilder()
            var start: Int
            // Large screens show the full date, while smaller ones show the time only.
            val format = if (largeScreen) "yyyy-MM-dd HH:mm:ss.SSS" else "HH:mm:ss.SS"
            entry.append(
                SimpleDateFormat(format, Locale.US).format(Date(item.timestamp)),
                ForegroundColorSpan(
                    ContextCompat.getColor(binding.logEntry.context, R.color.color_on_surface_disabled)
                ),
                SpannableStringBuilder.SPAN_EXCLUSIVE_EXCLUSIVE
            )
            // The marker span covers the leading space plus the marker, styled bold monospace in
            // the disabled color.
            start = entry.length
            entry.append(String.format(" %s", item.typeToString()))
            entry.setSpan(
                TextAppearanceSpan(
                    binding.logEntry.context, R.style.TextAppearance_AppTheme_Body1_Mono_Bold
                ),
                start, entry.length, SpannableStringBuilder.SPAN_EXCLUSIVE_EXCLUSIVE
            )
            entry.setSpan(
                ForegroundColorSpan(
                    ContextCompat.getColor(binding.logEntry.context, R.color.color_on_surface_disabled)
                ),
                start, entry.length, SpannableStringBuilder.SPAN_EXCLUSIVE_EXCLUSIVE
            )
            // The tag follows the marker, matching the order in LogMsg.toString, and is drawn in
            // the error color.
            if (!item.complete) {
                val start1 = entry.length
                entry.append(" [INCOMPLETE]")
                entry.setSpan(
                    ForegroundColorSpan(
                        ContextCompat.getColor(binding.logEntry.context, R.color.color_error)
                    ),
                    start1, entry.length, SpannableStringBuilder.SPAN_EXCLUSIVE_EXCLUSIVE
                )
            }
            // The message span starts after the marker or the tag, and its color depends on the
            // entry type.
            start = entry.length
            entry.append(String.format(" %s", item.msg))
            // NONE never reaches this point because of the early return; unknown codes share the
            // STATE color.
            when (item.msgType) {
                LogMsg.STATE -> entry.setSpan(
                    ForegroundColorSpan(
                        ContextCompat.getColor(binding.logEntry.context, R.color.color_on_surface_high)
                    ),
                    start, entry.length, SpannableStringBuilder.SPAN_EXCLUSIVE_EXCLUSIVE
                )
                LogMsg.COMMAND -> entry.setSpan(
                    ForegroundColorSpan(
                        ContextCompat.getColor(binding.logEntry.context, R.color.color_modem_command)
                    ),
                    start, entry.length, SpannableStringBuilder.SPAN_EXCLUSIVE_EXCLUSIVE
                )
                LogMsg.RESPONSE -> entry.setSpan(
                    ForegroundColorSpan(
                        ContextCompat.getColor(binding.logEntry.context, R.color.color_modem_response)
                    ),
                    start, entry.length, SpannableStringBuilder.SPAN_EXCLUSIVE_EXCLUSIVE
                )
                LogMsg.DEBUG -> entry.setSpan(
                    ForegroundColorSpan(
                        ContextCompat.getColor(binding.logEntry.context, R.color.color_on_surface_disabled)
                    ),
                    start, entry.length, SpannableStringBuilder.SPAN_EXCLUSIVE_EXCLUSIVE
                )
                LogMsg.INFO -> entry.setSpan(
                    ForegroundColorSpan(
                        ContextCompat.getColor(binding.logEntry.context, R.color.color_on_surface_medium)
                    ),
                    start, entry.length, SpannableStringBuilder.SPAN_EXCLUSIVE_EXCLUSIVE
                )
                LogMsg.WARNING -> entry.setSpan(
                    ForegroundColorSpan(
                        ContextCompat.getColor(binding.logEntry.context, R.color.color_warning)
                    ),
                    start, entry.length, SpannableStringBuilder.SPAN_EXCLUSIVE_EXCLUSIVE
                )
                LogMsg.ERROR -> entry.setSpan(
                    ForegroundColorSpan(
                        ContextCompat.getColor(binding.logEntry.context, R.color.color_error)
                    ),
                    start, entry.length, SpannableStringBuilder.SPAN_EXCLUSIVE_EXCLUSIVE
                )
                else -> entry.setSpan(
                    ForegroundColorSpan(
                        ContextCompat.getColor(binding.logEntry.context, R.color.color_on_surface_high)
                    ),
                    start, entry.length, SpannableStringBuilder.SPAN_EXCLUSIVE_EXCLUSIVE
                )
            }
            binding.logEntry.text = entry
        }

        override fun onCreateContextMenu(
            menu: ContextMenu?,
            v: View?,
            menuInfo: ContextMenu.ContextMenuInfo?
        ) {
            // Menu ids identify the chosen action to whatever handles context item selection;
            // group and order are both 0.
            menu?.add(0, R.id.ctx_menu_copy_log, 0, R.string.cu_copy_log_to_clip)
            menu?.add(0, R.id.ctx_menu_send_log, 0, R.string.cu_send_log)
            menu?.add(0, R.id.ctx_menu_clear_log, 0, R.string.cu_clear_log)
        }
    }

    private class DiffCallback : DiffUtil.ItemCallback<LogMsg>() {
        /**
         * The hash covers all five fields, so entries that differ in any field normally count as
         * separate items. Because msg is a var, changing it after a list is submitted changes both
         * checks.
         */
        override fun areItemsTheSame(oldItem: LogMsg, newItem: LogMsg): Boolean =
            oldItem.hashCode() == newItem.hashCode()

        override fun areContentsTheSame(oldItem: LogMsg, newItem: LogMsg): Boolean =
            oldItem == newItem
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        // attachToRoot is false because RecyclerView adds the row itself; the parent only supplies
        // layout params.
        val binding = LogListItemBinding.inflate(LayoutInflater.from(parent.context), parent, false)
        return ViewHolder(binding)
    }

    /**
     * Looks up the item from the current diffed list at this position.
     */
    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val item = getItem(position)
        holder.bind(item)
    }
}
