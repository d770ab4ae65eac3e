package com.lorvinex.smartexp.device

/**
 * Headers and devices share one sealed type, so a when over a row must cover all three kinds.
 */
sealed class DeviceListItem {

    data class Header(
        val title: String
    ) : DeviceListItem()

    data class UnclaimedHeader(
        val title: String,
        val allSelected: Boolean,
        val enabled: Boolean = true
    ) : DeviceListItem()

    data class DeviceItem(
        val device: Device,
        val uiState: DeviceUiState,
        val isSelected: Boolean,
        val isUnclaimed: Boolean = false,
        /** the name when the row was made: the device is changed in place, so the diff compares this */
        val name: String? = device.name
    ) : DeviceListItem()
}
