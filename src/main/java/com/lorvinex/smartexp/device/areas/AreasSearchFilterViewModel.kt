/*
 * Filters a list of device-group trees by a search string and publishes three state flows: the
 * pruned trees, the ids of nodes to expand, and the ids of nodes that matched on their own.
 * filterText launches the work in viewModelScope. filterTree walks each tree depth-first and fills
 * two id sets, which filterText then publishes next to the result.
 */
package com.lorvinex.smartexp.device.areas

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.lorvinex.feature.certFetching.GetDeviceGroupTreeResponse
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch

class AreasSearchFilterViewModel(
    val items: List<GetDeviceGroupTreeResponse>,
) : ViewModel() {

    private val _filteredItems = MutableStateFlow(items)
    var filteredItems: StateFlow<List<GetDeviceGroupTreeResponse>> = _filteredItems

    private val _autoExpandedIds = MutableStateFlow<Set<Long>>(emptySet())
    val autoExpandedIds: StateFlow<Set<Long>> = _autoExpandedIds

    private val _directMatchIds = MutableStateFlow<Set<Long>>(emptySet())
    val directMatchIds: StateFlow<Set<Long>> = _directMatchIds

    fun filterText(input: String) {
        viewModelScope.launch {
            // Blank input, such as an empty or all-space string, restores the unfiltered list and
            // clears both id sets, so no node stays expanded or highlighted.
            if (input.isBlank()) {
                _filteredItems.value = items
                _autoExpandedIds.value = emptySet()
                _directMatchIds.value = emptySet()
                return@launch
            }

            val expandIds = mutableSetOf<Long>()
            val matchIds = mutableSetOf<Long>()
            // A root whose subtree has no match returns null and is dropped, and the surviving
            // roots keep their order from items.
            _filteredItems.value = items.mapNotNull { filterTree(input, it, expandIds, matchIds) }
            _autoExpandedIds.value = expandIds
            _directMatchIds.value = matchIds
        }
    }

    /**
     * Keeps a node if it matches (with all its children) or if any descendant matches
     * (with only the matching branches). Nodes with matching descendants are marked for expansion.
     */
    private fun filterTree(
        input: String,
        node: GetDeviceGroupTreeResponse,
        expandIds: MutableSet<Long>,
        matchIds: MutableSet<Long>,
    ): GetDeviceGroupTreeResponse? {
        // A node matches when the decimal text of its id starts with the input, so "12" matches id
        // 123 but not 312, or when its name contains the input in any case. The input is not
        // trimmed.
        val match = node.id.toString().startsWith(input) || node.name.contains(input, ignoreCase = true)
        if (match) matchIds.add(node.id)

        // Children are filtered before this node's result is chosen, so matches deeper down are
        // recorded in both sets even when this node matches too.
        val filteredChildren = node.children.mapNotNull { filterTree(input, it, expandIds, matchIds) }

        if (filteredChildren.isNotEmpty()) {
            expandIds.add(node.id)
        }

        return when {
            // A matching node keeps its full, unpruned children, although the id sets still mark
            // any matches below it.
            match -> node.copy(children = node.children)
            filteredChildren.isNotEmpty() -> node.copy(children = filteredChildren)
            else -> null
        }
    }
}
