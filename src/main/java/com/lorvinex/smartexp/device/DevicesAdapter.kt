/*
 * Drives a RecyclerView list that mixes plain section headers, an unclaimed-devices header with a
 * select-all button, and device rows. Whole lists arrive through ListAdapter, the Diff callback
 * decides which rows changed, and getItemViewType, onCreateViewHolder and onBindViewHolder route
 * each item to the holder for its DeviceListItem subtype. User actions leave the adapter only
 * through the three constructor callbacks. The adapter keeps no selection or claim state of its
 * own, so each device row's look is rebuilt on every bind from the item's uiState, isSelected and
 * isUnclaimed, plus a channel preference read from the injected AppPreferences.
 */
package com.lorvinex.smartexp.device

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.DiffUtil
import androidx.recyclerview.widget.ListAdapter
import androidx.recyclerview.widget.RecyclerView
import com.lorvinex.smartexp.R
import com.lorvinex.smartexp.databinding.DeviceListHeaderBinding
import com.lorvinex.smartexp.databinding.DeviceListItemBinding
import com.lorvinex.smartexp.databinding.DeviceListUnclaimedHeaderBinding
import com.lorvinex.util.AppPreferences
import java.util.Locale
import org.koin.java.KoinJavaComponent

/**
 * onDeviceClick receives the whole list item and onCheckChanged the bare Device with its new
 * checked state, while onSelectAllClick gets no argument, so the caller must track the current
 * all-selected state itself.
 */
class DevicesAdapter(
    private val onDeviceClick: (DeviceListItem.DeviceItem) -> Unit,
    private val onCheckChanged: (Device, Boolean) -> Unit,
    private val onSelectAllClick: () -> Unit
) : ListAdapter<DeviceListItem, RecyclerView.ViewHolder>(Diff()) {

    /**
     * onCreateViewHolder treats any value other than TYPE_HEADER and TYPE_UNCLAIMED_HEADER as a
     * device row, so TYPE_DEVICE is reached only through its else branch.
     */
    companion object {
        const val TYPE_HEADER = 0
        const val TYPE_UNCLAIMED_HEADER = 1
        const val TYPE_DEVICE = 2
    }

    /**
     * Resolved from Koin on first use, which is the first device-row bind; showDeviceChannel is
     * then read again on every bind rather than copied into the adapter.
     */
    private val appPrefs: Lazy<AppPreferences> = KoinJavaComponent.inject(AppPreferences::class.java)

    /**
     * Row-wide alpha levels: full for normal rows, 0.4 for NotHeard, and 0.7 for Verifying,
     * PendingVerification, NotVerified and Claiming.
     */
    private val alphaEmphasisFull = 1.0f
    private val alphaEmphasisDisabled = 0.4f
    private val alphaEmphasisVerifying = 0.7f

    override fun getItemViewType(position: Int) = when(getItem(position)) {
        is DeviceListItem.Header -> TYPE_HEADER
        is DeviceListItem.UnclaimedHeader -> TYPE_UNCLAIMED_HEADER
        is DeviceListItem.DeviceItem -> TYPE_DEVICE
    }

    /**
     * Rows are inflated with attachToParent false because RecyclerView attaches holder views
     * itself.
     */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val layoutInflater = LayoutInflater.from(parent.context)
        return when(viewType) {
            TYPE_HEADER -> HeaderVH(DeviceListHeaderBinding.inflate(layoutInflater, parent, false))
            TYPE_UNCLAIMED_HEADER -> UnclaimedHeaderVH(DeviceListUnclaimedHeaderBinding.inflate(layoutInflater, parent, false))
            else -> DeviceVH(DeviceListItemBinding.inflate(layoutInflater, parent, false))
        }
    }

    /**
     * The casts rely on getItemViewType having produced a holder for the same subtype at this
     * position; a mismatch would throw ClassCastException.
     */
    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        when(val item = getItem(position)) {
            is DeviceListItem.Header -> (holder as HeaderVH).bind(item)
            is DeviceListItem.UnclaimedHeader -> (holder as UnclaimedHeaderVH).bind(item)
            is DeviceListItem.DeviceItem -> (holder as DeviceVH).bind(item)
        }
    }

    class HeaderVH(private val binding: DeviceListHeaderBinding) : RecyclerView.ViewHolder(binding.root) {
        fun bind(item: DeviceListItem.Header) {
            binding.title.setText(item.title)
        }
    }

    /**
     * Declared inner so the click listener can reach the adapter's onSelectAllClick.
     */
    inner class UnclaimedHeaderVH(private val binding: DeviceListUnclaimedHeaderBinding) : RecyclerView.ViewHolder(binding.root) {
        fun bind(item: DeviceListItem.UnclaimedHeader) {
            val resources = binding.root.context

            binding.deviceListUnclaimedTitle.setText(item.title)
            // Shows "unselect all" when item.allSelected is true and "select all" otherwise; the
            // click handler does not pass this state, so the owner decides which action to take.
            binding.deviceListSelectAll.setText(
                resources.getString(if (item.allSelected) R.string.unselect_all else R.string.select_all)
            )
            binding.deviceListSelectAll.isEnabled = item.enabled
            binding.deviceListSelectAll.setOnClickListener {
                onSelectAllClick()
            }
        }
    }

    inner class DeviceVH(private val binding: DeviceListItemBinding) : RecyclerView.ViewHolder(binding.root) {

        fun bind(item: DeviceListItem.DeviceItem) {
            val resources = binding.root.context
            val device = item.device

            // Holders are recycled, so every view that a state branch below changes is first reset
            // to its default here; without this, for example, a Claiming row's progress spinner
            // would stay visible when the holder is rebound to a Verified device.
            binding.deviceListDeviceProgress.visibility = View.GONE
            binding.deviceListDeviceClaimIcon.visibility = View.GONE
            binding.deviceListDeviceSignalIcon.visibility = View.VISIBLE
            binding.deviceListDeviceClaimStatusText.visibility = View.GONE
            binding.deviceListDeviceChannel.visibility =
                if (appPrefs.value.showDeviceChannel) View.VISIBLE else View.GONE
            binding.deviceListDeviceClaimIcon.setImageDrawable(null)

            binding.deviceListDeviceTypeIcon.setImageResource(device.typeDrawableRes)
            binding.deviceListDeviceName.text = device.name
            // isSelected is set in a posted runnable, after the view is attached, and a TextView
            // with marquee ellipsizing scrolls only while selected.
            binding.deviceListDeviceName.post {
                binding.deviceListDeviceName.isSelected = true
            }
            // Formats the id as at least four uppercase hex digits: 42 becomes "002A" and 0x12345
            // stays "12345".
            binding.deviceListDeviceId.text = "%04X".format(device.id)
            binding.deviceListDeviceGuid.text = device.guid ?: ""
            binding.deviceListDeviceGuid.post {
                binding.deviceListDeviceGuid.isSelected = true
            }

            // Locale.US keeps the channel number in ASCII digits whatever the device locale.
            binding.deviceListDeviceChannel.text = String.format(
                Locale.US,
                resources.getString(R.string.device_channel),
                device.channel
            )

            binding.deviceListDeviceModifiedIcon.visibility =
                if (device.modified != null) View.VISIBLE else View.GONE

            binding.deviceListDeviceSignalIcon.setImageResource(device.signalDrawableRes)

            binding.deviceListDeviceBatteryIcon.setImageResource(device.batteryDrawable)

            val uiState = item.uiState

            // Checkbox
            binding.deviceListCheck.setOnCheckedChangeListener(null)
            // The listener was detached just above so that setting isChecked for this bind does
            // not call onCheckChanged for the device this holder showed before; ticking is allowed
            // only in UnclaimedIdle or ClaimError.
            val enabled = uiState == DeviceUiState.UnclaimedIdle || uiState == DeviceUiState.ClaimError
            val showCheck = item.isUnclaimed
            binding.deviceListCheck.visibility = if (showCheck) View.VISIBLE else View.GONE
            binding.deviceListCheck.isEnabled = enabled
            // Claiming forces the box checked even when isSelected is false, and because enabled
            // is false the user cannot untick it.
            binding.deviceListCheck.isChecked = item.isSelected || uiState == DeviceUiState.Claiming
            // Attached only after isChecked is set, so only user taps reach onCheckChanged.
            binding.deviceListCheck.setOnCheckedChangeListener { _, isChecked ->
                onCheckChanged(device, isChecked)
            }

            // Item click: verified, unclaimed, not verified or claim error
            val clickable = uiState == DeviceUiState.Verified
                    || uiState == DeviceUiState.UnclaimedIdle
                    || uiState == DeviceUiState.NotVerified
                    || uiState == DeviceUiState.ClaimError
            // Verifying, NotHeard, PendingVerification, Claiming and Claimed rows are neither
            // clickable nor focusable.
            binding.root.isClickable = clickable
            binding.root.isFocusable = clickable
            // Passing null for non-clickable rows removes a listener left from the holder's
            // previous bind.
            binding.root.setOnClickListener(
                if (clickable)
                    View.OnClickListener {
                        onDeviceClick(item)
                    }
                else null
            )

            // Alpha
            binding.deviceListItem.alpha = alphaEmphasisFull

            // Special UI per state
            if (uiState == DeviceUiState.Verifying) {
                // These lines repeat the defaults already set above, so the Verifying row differs
                // from a normal row only by its 0.7 alpha.
                binding.deviceListDeviceClaimStatusText.visibility = View.GONE
                binding.deviceListDeviceProgress.visibility = View.GONE
                binding.deviceListDeviceSignalIcon.visibility = View.VISIBLE
                binding.deviceListItem.alpha = alphaEmphasisVerifying
            } else if (uiState == DeviceUiState.NotHeard) {
                // NotHeard keeps the default views and is only dimmed.
                binding.deviceListItem.alpha = alphaEmphasisDisabled
            } else if (uiState == DeviceUiState.PendingVerification) {
                binding.deviceListItem.alpha = alphaEmphasisVerifying
            } else if (uiState == DeviceUiState.NotVerified) {
                // NotVerified swaps the signal icon and channel for a red error icon, yet the row
                // stays clickable.
                binding.deviceListDeviceClaimIcon.visibility = View.VISIBLE
                binding.deviceListDeviceClaimIcon.setImageResource(R.drawable.ic_error_red_24dp)
                binding.deviceListDeviceSignalIcon.visibility = View.GONE
                binding.deviceListDeviceChannel.visibility = View.GONE
                binding.deviceListItem.alpha = alphaEmphasisVerifying
            } else if (uiState == DeviceUiState.Claiming) {
                // Claiming swaps signal and channel for a progress spinner and status text.
                binding.deviceListDeviceClaimStatusText.visibility = View.VISIBLE
                binding.deviceListDeviceClaimStatusText.text = resources.getString(R.string.device_list_claiming)
                binding.deviceListDeviceProgress.visibility = View.VISIBLE
                binding.deviceListDeviceSignalIcon.visibility = View.GONE
                binding.deviceListDeviceChannel.visibility = View.GONE
                binding.deviceListItem.alpha = alphaEmphasisVerifying
            } else if (uiState == DeviceUiState.Claimed) {
                // Claimed keeps signal, channel and full alpha, adding the success icon and text.
                binding.deviceListDeviceClaimStatusText.visibility = View.VISIBLE
                binding.deviceListDeviceClaimStatusText.text = resources.getString(R.string.device_list_claimed)
                binding.deviceListDeviceClaimIcon.visibility = View.VISIBLE
                binding.deviceListDeviceClaimIcon.setImageResource(R.drawable.ic_success)
            } else if (uiState == DeviceUiState.ClaimError) {
                // ClaimError shows the same icon swap as NotVerified plus error text, at full
                // alpha, with the checkbox enabled.
                binding.deviceListDeviceClaimStatusText.visibility = View.VISIBLE
                binding.deviceListDeviceClaimStatusText.text = resources.getString(R.string.device_list_error)
                binding.deviceListDeviceClaimIcon.visibility = View.VISIBLE
                binding.deviceListDeviceClaimIcon.setImageResource(R.drawable.ic_error_red_24dp)
                binding.deviceListDeviceSignalIcon.visibility = View.GONE
                binding.deviceListDeviceChannel.visibility = View.GONE
            }
        }
    }

    class Diff : DiffUtil.ItemCallback<DeviceListItem>() {
        override fun areItemsTheSame(old: DeviceListItem, item: DeviceListItem) =
            when {
                // Headers count as the same item when their titles are equal.
                old is DeviceListItem.Header && item is DeviceListItem.Header -> old.title == item.title
                old is DeviceListItem.UnclaimedHeader && item is DeviceListItem.UnclaimedHeader -> old.title == item.title
                // When the old device has a guid, only guids are compared and ids are ignored;
                // when it has none, ids decide. So old guid "A" against new guid null is a
                // different item even with equal ids, while old guid null against any new guid
                // with the same id counts as the same item.
                old is DeviceListItem.DeviceItem && item is DeviceListItem.DeviceItem ->
                    old.device.guid?.let { it == item.device.guid } ?: (old.device.id == item.device.id)
                else -> false
            }
        /**
         * Device rows are compared field by field, so any field that DeviceVH.bind starts using
         * must be added here too, or a change to that field alone will not rebind the row.
         */
        override fun areContentsTheSame(old: DeviceListItem, item: DeviceListItem) =
            if (old is DeviceListItem.DeviceItem && item is DeviceListItem.DeviceItem) {
                old.uiState == item.uiState &&
                        old.isSelected == item.isSelected &&
                        old.device.id == item.device.id &&
                        old.device.deviceClaimStatus == item.device.deviceClaimStatus &&
                        old.isUnclaimed == item.isUnclaimed &&
                        old.device.heard == item.device.heard &&
                        old.name == item.name &&
                        old.device.guid == item.device.guid &&
                        old.device.channel == item.device.channel &&
                        old.device.modified == item.device.modified &&
                        old.device.typeDrawableRes == item.device.typeDrawableRes &&
                        old.device.signalDrawableRes == item.device.signalDrawableRes &&
                        old.device.batteryDrawable == item.device.batteryDrawable
            } else {
                // Header items fall back to equals, so their allSelected and enabled flags refresh
                // only as far as that equals compares them.
                old == item
            }
    }
}
