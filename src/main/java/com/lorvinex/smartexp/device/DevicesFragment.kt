/*
 * Builds the device list from SmartApp's claimed and unclaimed snapshots on each refreshList call,
 * and maps each device to a DeviceUiState from its heard flag, claim status and server check.
 * Selection, verification and claim progress live in the fragment's guid sets and map and on the
 * Device objects; each change ends in refreshList, which rebuilds the adapter's list and sets the
 * empty state, verifying bar, claim button and scan button. refreshList also starts verification
 * while no search runs, so the searchInProgress observer triggers it when a search ends. Claiming
 * goes through an area picker shown in composeView and then ClaimingViewModel, whose callbacks
 * update the device and refresh the list.
 */
package com.lorvinex.smartexp.device

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.app.AppCompatActivity
import androidx.core.view.isVisible
import androidx.fragment.app.Fragment
import androidx.fragment.app.activityViewModels
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.LinearLayoutManager
import com.lorvinex.auth.data.Result
import com.lorvinex.claiming.ClaimingViewModel
import com.lorvinex.feature.certFetching.CertFetchingRepository
import com.lorvinex.feature.certFetching.GetDeviceGroupTreeResponse
import com.lorvinex.motesearch.MoteSearchViewModel
import com.lorvinex.server.api.webui.v3.model.DeviceListRequest
import com.lorvinex.smartexp.R
import com.lorvinex.smartexp.SmartApp
import com.lorvinex.smartexp.SmartexpActivity
import com.lorvinex.smartexp.databinding.DeviceListBinding
import com.lorvinex.smartexp.device.areas.AreaView
import com.lorvinex.smartexp.device.areas.AreasSearchFilterViewModel
import com.lorvinex.util.AppPreferences
import com.lorvinex.util.getViewModelFactory
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import org.koin.android.ext.android.inject
import timber.log.Timber

/**
 * The device list in the bottom fragment space: claimed devices, then unclaimed ones that can be
 * selected and claimed into an area. Heard claimed devices are checked with the server once a
 * search has ended. The activity fills SmartApp's lists and calls refreshList.
 */
class DevicesFragment : Fragment() {

    /**
     * Version byte of the token signature request; TokenSignatureMessage defaults to it too.
     */
    private val tokenSignatureVersion = 0

    /**
     * Scoped to the activity, so the search state and claim calls go to the same view model
     * objects the activity uses.
     */
    private val moteSearchViewModel: MoteSearchViewModel by activityViewModels { (requireActivity() as AppCompatActivity).getViewModelFactory() }
    private val claimingViewModel: ClaimingViewModel by activityViewModels { (requireActivity() as AppCompatActivity).getViewModelFactory() }
    private val certFetchingRepository: CertFetchingRepository by inject()
    private val appPrefs: AppPreferences by inject()

    private var binding: DeviceListBinding? = null
    /**
     * Item tap: a device in ClaimError retries its claim and any other goes to the activity's
     * choseDevice; the second callback handles a checkbox and the third the header's select-all.
     */
    private val adapter = DevicesAdapter(
        { item ->
            if (item.uiState == DeviceUiState.ClaimError) fixClaim(item.device)
            else (requireActivity() as SmartexpActivity).choseDevice(this, item.device)
        },
        { device, checked -> onCheckChanged(device, checked) },
        { onSelectAllClick() }
    )

    /** Guids of the unclaimed devices ticked for claiming. */
    private val selectedGuids = mutableSetOf<String>()
    /** Server answer per heard claimed guid: true when the server has it claimed. Cleared by a new search. */
    private val verifiedGuids = mutableMapOf<String, Boolean>()
    /**
     * Guids in the current server request; cleared when the request finishes, whatever its result.
     */
    private val verifyingGuids = mutableSetOf<String>()
    /**
     * Non-null while a request runs; isVerifyingDevices reads it so only one request runs at a
     * time.
     */
    private var verifyJob: Job? = null
    /**
     * Both start false, so the scan button stays disabled until setScanEnabled reports a link.
     */
    private var connecting = false
    private var connected = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Observed with the fragment as owner, so it outlives the view; a new search drops every
        // earlier server answer, and heard devices are checked again once the search ends.
        moteSearchViewModel.searchStarted.observe(this) { started ->
            if (started) {
                verifiedGuids.clear()
                refreshList()
            }
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val b = DeviceListBinding.inflate(inflater, container, false)
        binding = b
        b.list.layoutManager = LinearLayoutManager(requireContext())
        b.list.adapter = adapter
        b.deviceListToggleScan.setOnClickListener {
            if (moteSearchViewModel.searchInProgress.value == true) {
                moteSearchViewModel.cancel()
            } else {
                (requireActivity() as SmartexpActivity).searchClicked(null)
            }
        }
        b.deviceListClaimButton.setOnClickListener { showAreaPicker() }
        return b.root
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Also runs the verification that waits for the search to end.
        moteSearchViewModel.searchInProgress.observe(viewLifecycleOwner) { refreshList() }
    }

    override fun onDestroyView() {
        super.onDestroyView()
        binding = null
    }

    fun refreshList() {
        // A detached fragment has no context, so nothing is built.
        val context = context ?: return
        if (moteSearchViewModel.searchInProgress.value != true) {
            verifyHeardDevices()
        }
        val app = SmartApp.instance()
        val items = mutableListOf<DeviceListItem>()

        val claimed = app.devicesAdapterSnapshot().sorted()
        if (claimed.isNotEmpty()) {
            items.add(DeviceListItem.Header(context.getString(R.string.device_list_title)))
            claimed.forEach { items.add(DeviceListItem.DeviceItem(it, claimedState(it), false)) }
        }

        val unclaimed = app.unclaimedDevicesAdapterSnapshot().sorted().map { it to unclaimedState(it) }
        // Example: unclaimed A in UnclaimedIdle, B in Claiming and C in ClaimError give selectable
        // [A, C]; retainAll then drops a ticked guid such as B's from selectedGuids.
        val selectable = unclaimed.filter { isSelectable(it.second) }.map { it.first.guid }
        selectedGuids.retainAll(selectable.toSet())
        if (unclaimed.isNotEmpty()) {
            // The two flags tell whether every selectable device is ticked and whether any device
            // is selectable at all.
            items.add(DeviceListItem.UnclaimedHeader(
                context.getString(R.string.device_list_unclaimed_title),
                selectable.isNotEmpty() && selectedGuids.size == selectable.size,
                selectable.isNotEmpty()
            ))
            unclaimed.forEach { (device, state) ->
                items.add(DeviceListItem.DeviceItem(device, state, device.guid in selectedGuids, true))
            }
        }

        adapter.submitList(items)
        binding?.apply {
            deviceListEmptyState.isVisible = items.isEmpty()
            deviceListVerifyingBar.isVisible = isVerifyingDevices()
            // Hidden while the area picker is open, even with devices ticked.
            deviceListClaimButton.isVisible = selectedGuids.isNotEmpty() && !composeView.isVisible
        }
        updateScanButton()
    }

    /**
     * Called by the activity with the link state: a search can start only on an established link.
     */
    fun setScanEnabled(connecting: Boolean, connected: Boolean) {
        this.connecting = connecting
        this.connected = connected
        updateScanButton()
    }

    fun isVerifyingDevices(): Boolean = verifyJob?.isActive == true

    private fun updateScanButton() {
        val b = binding ?: return
        // Example: connecting true with connected true still disables the button.
        b.deviceListToggleScan.isEnabled = connected && !connecting
        b.deviceListToggleScan.setText(
            if (moteSearchViewModel.searchInProgress.value == true) R.string.stop else R.string.device_list_scan
        )
    }

    /**
     * Without a server nothing can be checked, so heard devices count as verified.
     */
    private fun claimedState(device: Device): DeviceUiState = when {
        // Order matters: a device not heard is NotHeard even when the server has answered for it,
        // and an answer wins over membership in the verifying set.
        !device.heard -> DeviceUiState.NotHeard
        appPrefs.syncServer == null -> DeviceUiState.Verified
        verifiedGuids[device.guid] == true -> DeviceUiState.Verified
        verifiedGuids[device.guid] == false -> DeviceUiState.NotVerified
        device.guid in verifyingGuids -> DeviceUiState.Verifying
        else -> DeviceUiState.PendingVerification
    }

    /**
     * Any other claim status falls back to the heard flag.
     */
    private fun unclaimedState(device: Device): DeviceUiState = when (device.deviceClaimStatus) {
        DeviceClaimStatus.claiming -> DeviceUiState.Claiming
        DeviceClaimStatus.error -> DeviceUiState.ClaimError
        DeviceClaimStatus.claimed -> DeviceUiState.Claimed
        else -> if (device.heard) DeviceUiState.UnclaimedIdle else DeviceUiState.NotHeard
    }

    private fun isSelectable(state: DeviceUiState) =
        state == DeviceUiState.UnclaimedIdle || state == DeviceUiState.ClaimError

    private fun onCheckChanged(device: Device, checked: Boolean) {
        if (checked) selectedGuids.add(device.guid) else selectedGuids.remove(device.guid)
        refreshList()
    }

    private fun onSelectAllClick() {
        val selectable = SmartApp.instance().unclaimedDevicesAdapterSnapshot()
            .filter { isSelectable(unclaimedState(it)) }.map { it.guid }
        // Acts as a toggle over a fresh snapshot: if all selectable devices are already ticked the
        // whole selection is cleared, otherwise all of them are ticked.
        if (selectedGuids.containsAll(selectable)) selectedGuids.clear() else selectedGuids.addAll(selectable)
        refreshList()
    }

    /**
     * Asks the server which heard claimed devices it has claimed. Runs once per search for each
     * device; a failed request marks the devices as not verified.
     */
    private fun verifyHeardDevices() {
        if (isVerifyingDevices() || appPrefs.syncServer == null) {
            return
        }
        val guids = SmartApp.instance().devicesAdapterSnapshot()
            .filter { it.heard && it.guid != null && it.guid !in verifiedGuids }.map { it.guid }
        if (guids.isEmpty()) {
            return
        }
        verifyingGuids.addAll(guids)
        // Runs in the fragment's lifecycle scope, not the view's, so the request survives a view
        // rebuild; refreshList copes with a null binding.
        verifyJob = lifecycleScope.launch {
            val result = certFetchingRepository.getDevicesByGuids(DeviceListRequest(guids))
            val entries = (result as? Result.Success)?.data?.entries.orEmpty()
            guids.forEach { guid ->
                verifiedGuids[guid] = entries.any { it.guid.equals(guid, ignoreCase = true) && it.isUnclaimed != true }
            }
            verifyingGuids.clear()
            verifyJob = null
            refreshList()
            // The synchro skipped while the devices were being verified starts now.
            (activity as? SmartexpActivity)?.removeSearchAddSynchro(null)
        }
    }

    private fun showAreaPicker() {
        // Count taken before the request, so the picker shows the selection as it was at the tap.
        val deviceCount = selectedGuids.size
        viewLifecycleOwner.lifecycleScope.launch {
            when (val result = certFetchingRepository.getDeviceTree()) {
                is Result.Success -> {
                    val areas = AreasSearchFilterViewModel(listOf(result.data))
                    // binding is read again after the request, since the view may be gone by then.
                    binding?.composeView?.apply {
                        setContent {
                            // hideAreaPicker and claimSelected are passed in as the picker's
                            // callbacks; the third callback is an empty lambda.
                            AreaView(areas, deviceCount, {}, ::hideAreaPicker, ::claimSelected)
                        }
                        isVisible = true
                    }
                    // With the picker now visible, this refresh hides the claim button.
                    refreshList()
                }
                is Result.Error -> (activity as? SmartexpActivity)?.showSnackbar(
                    result.errorStrRes ?: R.string.device_list_areas_failed
                )
            }
        }
    }

    private fun hideAreaPicker() {
        binding?.composeView?.isVisible = false
        refreshList()
    }

    /**
     * Claims every selected device into the chosen area; the claims run one after the other.
     */
    private fun claimSelected(area: GetDeviceGroupTreeResponse?) {
        if (area == null) {
            (activity as? SmartexpActivity)?.showSnackbar(R.string.device_list_area_not_chosen)
            return
        }
        // Only ticked devices still in the unclaimed snapshot are claimed; the status is set
        // before the call, so the refresh in hideAreaPicker shows them as Claiming.
        SmartApp.instance().unclaimedDevicesAdapterSnapshot().filter { it.guid in selectedGuids }.forEach { device ->
            Timber.i("claiming ${device.guid} into area ${area.id}")
            device.deviceClaimStatus = DeviceClaimStatus.claiming
            device.deviceClaimError = null
            claimingViewModel.claimDevice(area.id, device.typeString, device.guid, device.id,
                tokenSignatureVersion, { claimSucceeded(device) }) { error -> claimFailed(device, error) }
        }
        // Cleared before hideAreaPicker, so its refresh shows no ticks and no claim button.
        selectedGuids.clear()
        hideAreaPicker()
    }

    /** A tap on a device in claim error sets its claim flag (and bridge server) again. */
    private fun fixClaim(device: Device) {
        device.deviceClaimStatus = DeviceClaimStatus.claiming
        device.deviceClaimError = null
        refreshList()
        claimingViewModel.fixClaim(device.id, device.guid, device.typeString, { claimSucceeded(device) }) { error ->
            claimFailed(device, error)
        }
    }

    private fun claimSucceeded(device: Device) {
        device.setIsClaimed(true)
        refreshList()
    }

    private fun claimFailed(device: Device, error: String) {
        // The error text is kept on the device and also shown as a snackbar; as ClaimError the
        // device can be ticked again or tapped to retry.
        device.deviceClaimStatus = DeviceClaimStatus.error
        device.deviceClaimError = error
        refreshList()
        (activity as? SmartexpActivity)?.showSnackbar(error)
    }
}
