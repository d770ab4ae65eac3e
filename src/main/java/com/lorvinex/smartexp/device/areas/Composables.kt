/*
 * Shows a picker for a device group tree: a title bar, a search field, an expandable tree in a
 * lazy list, and Cancel/OK buttons. Each keystroke goes to the view model, which sends back the
 * filtered tree, the ids to auto-expand and the ids that match directly; AreaView collects all
 * three. Whether a node is open combines manual expansions, search auto-expansion and manual
 * collapse locks. nodes and node emit the rows recursively, and findFirstMatchFlatIndex follows
 * the same row order to scroll to the first match. A single selection state is shared by every row
 * and handed back through onClaimClick.
 */
package com.lorvinex.smartexp.device.areas

import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.wrapContentHeight
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.ChevronRight
import androidx.compose.material.icons.rounded.Search
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.Button
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.drawWithContent
import androidx.compose.ui.draw.rotate
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.RectangleShape
import androidx.compose.ui.graphics.vector.rememberVectorPainter
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.lorvinex.feature.certFetching.GetDeviceGroupTreeResponse
import com.lorvinex.smartexp.R

/**
 * Selection is held locally. onClick fires on every row tap, while onClaimClick gets whatever is
 * selected when OK is pressed, which is null if nothing was tapped or Cancel cleared it.
 */
@Composable
fun AreaView(
    viewModel: AreasSearchFilterViewModel,
    deviceCount: Int,
    onClick: (GetDeviceGroupTreeResponse) -> Unit,
    onCancelClick: () -> Unit,
    onClaimClick: (GetDeviceGroupTreeResponse?) -> Unit,
) {
    // These are collected with the lifecycle, so updates pause while the screen is below the
    // started state; a new set here also drives the lock reset and the scroll effect below.
    val autoExpandedIds by viewModel.autoExpandedIds.collectAsStateWithLifecycle()
    // This set drives only scrolling to the first hit; an empty set means no scroll.
    val directMatchIds by viewModel.directMatchIds.collectAsStateWithLifecycle()
    // Per-node manual expand/collapse overrides. Search-driven expansion comes
    // from autoExpandedIds; collapse locks are cleared whenever autoExpandedIds changes.
    val expandedItems = remember { mutableStateListOf<GetDeviceGroupTreeResponse>() }
    // Locks are kept by id, but manual expansions are kept by node instance, so that membership
    // depends on the node type's equality.
    val manuallyCollapsedIds = remember { mutableStateListOf<Long>() }
    // The effect key is the set itself, so every new set that is not equal to the last (for
    // example after a new search) restarts the effect and drops all locks; a node the user
    // collapsed opens again if the new search still auto-expands it.
    LaunchedEffect(autoExpandedIds) { manuallyCollapsedIds.clear() }
    // effectiveExpanded: auto-expand from search, or manual expansion — minus any lock.
    val effectiveExpanded: (GetDeviceGroupTreeResponse) -> Boolean = { node ->
        (node in expandedItems || node.id in autoExpandedIds) &&
            node.id !in manuallyCollapsedIds
    }
    // Example: node 5 is auto-expanded and not in expandedItems. The first tap finds it open and
    // unlocked, so it adds lock 5 and the node closes. The second tap finds it locked, takes the
    // else branch, adds it to expandedItems and removes the lock, so it opens.
    val toggleExpansion: (GetDeviceGroupTreeResponse) -> Unit = { node ->
        val isEffective = node in expandedItems || node.id in autoExpandedIds
        if (isEffective && node.id !in manuallyCollapsedIds) {
            // Currently open → close it and lock it collapsed.
            expandedItems.remove(node)
            // A lock is needed only for auto-expanded nodes; for the others, removing them from
            // expandedItems already closes them.
            if (node.id in autoExpandedIds) manuallyCollapsedIds.add(node.id)
        } else {
            // Collapsed (or not visible) → open it and remove any lock.
            if (node.children.isNotEmpty()) {
                // Leaf nodes are never added, so a tap on a childless node changes nothing.
                expandedItems.add(node)
                manuallyCollapsedIds.remove(node.id)
            }
        }
    }
    // One holder is shared by every row, so selecting a row replaces the previous selection.
    val selectedItem = remember { mutableStateOf<GetDeviceGroupTreeResponse?>(null) }
    val items by viewModel.filteredItems.collectAsStateWithLifecycle()
    // The text survives recreation through saved state; the view model is only updated from
    // onValueChange.
    val searchText = rememberSaveable { mutableStateOf("") }
    val listState = rememberLazyListState()

    // Bring the first search hit into view, using its flat (visible) index in
    // the list built from `items`.
    LaunchedEffect(items, directMatchIds, autoExpandedIds) {
        // With no direct hits, for example after clearing the search, the list keeps its position.
        if (directMatchIds.isEmpty()) return@LaunchedEffect
        // This uses the same expansion lambda as rendering. Example: items [A open with children B
        // and C, then D] with target C: A is 0, the top divider is 1, B is 2 and C is 3, so it
        // returns 3.
        val index = findFirstMatchFlatIndex(items, directMatchIds, effectiveExpanded)
        // -1 means no visible match was found, so nothing scrolls.
        if (index >= 0) listState.animateScrollToItem(index)
    }

    // imePadding keeps the whole picker above the soft keyboard.
    Column(
        modifier = Modifier
            .padding(start = 16.dp, end = 16.dp, top = 16.dp)
            .clip(RoundedCornerShape(10.dp))
            .imePadding(),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .height(60.dp)
                .clip(RoundedCornerShape(topStart = 10.dp, topEnd = 10.dp))
                .background(colorResource(R.color.color_bar_areas)),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically
        ) {
            Text(
                text = stringResource(
                    id = when {
                        // Both a count of 0 and a count of 1 use the single title.
                        deviceCount > 1 -> R.string.area_choose_title_multiple
                        else -> R.string.area_choose_title_single
                    }
                ),
                modifier = Modifier
                    .padding(
                        start = 16.dp,
                        end = 0.dp,
                        top = 20.dp,
                        bottom = 12.dp
                    ),
                fontSize = 18.sp
            )
        }

        HorizontalDivider(
            modifier = Modifier.background(color = colorResource(R.color.color_bar_areas_search)),
            thickness = 2.dp,
            color = Color.Gray.copy(alpha = 0.2f)
        )

        // Filtering is done in the view model; results come back through filteredItems rather than
        // from this callback.
        OutlinedTextField(
            value = searchText.value,
            onValueChange = {
                searchText.value = it
                viewModel.filterText(searchText.value)
            },
            modifier = Modifier.fillMaxWidth(),
            placeholder = {
                Text(text = stringResource(android.R.string.search_go))
            },
            leadingIcon = {
                Icon(
                    imageVector = Icons.Rounded.Search,
                    contentDescription = null
                )
            },
            shape = RectangleShape,
            colors = OutlinedTextFieldDefaults.colors(
                focusedContainerColor = colorResource(R.color.color_bar_areas_search),
                unfocusedContainerColor = colorResource(R.color.color_bar_areas),
                focusedBorderColor = colorResource(R.color.color_bar_areas_search),
                unfocusedBorderColor = colorResource(R.color.color_bar_areas)
            )
        )

        // With an empty result, the list shows nothing, so this divider is skipped as well.
        if (items.isNotEmpty()) {
            // Divider between the search field and the list.
            HorizontalDivider(
                modifier = Modifier.background(color = colorResource(R.color.color_bar_areas_search)),
                thickness = 2.dp,
                color = Color.Gray.copy(alpha = 0.2f)
            )
        }

        // Cap the list height at half the screen; the list scrolls internally
        // beyond that and wraps its content when shorter.
        val maxListHeight = (LocalConfiguration.current.screenHeightDp * 0.5f).dp
        // weight with fill = false lets the list use the Column's remaining space, up to the cap,
        // while still shrinking to fit its content; the fading edges read the same listState as
        // the scroll effect.
        LazyColumn(
            modifier = Modifier
                .weight(1f, fill = false)
                .heightIn(max = maxListHeight)
                .fadingEdges(colorResource(R.color.color_bar_areas), listState),
            state = listState
        ) {
            // Depth 1 marks top-level rows; the indentation and the root fallback label in node
            // depend on it.
            nodes(
                nodes = items,
                selectedItem = selectedItem,
                onClick = { item -> onClick(item) },
                isExpanded = effectiveExpanded,
                toggleExpanded = toggleExpansion,
                depth = 1
            )
        }

        // Divider above the buttons.
        HorizontalDivider(
            modifier = Modifier.background(color = colorResource(R.color.color_bar_areas_search)),
            thickness = 2.dp,
            color = Color.Gray.copy(alpha = 0.2f)
        )

        Row(
            modifier = Modifier
                .fillMaxWidth()
                .clip(RoundedCornerShape(bottomStart = 10.dp, bottomEnd = 10.dp))
                .background(colorResource(R.color.color_bar_areas)),
            horizontalArrangement = Arrangement.Center,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // The selection is cleared before the callback, so a later OK press would pass null.
            TextButton(
                onClick = {
                    selectedItem.value = null
                    onCancelClick()
                },
                modifier = Modifier.padding(
                    start = 8.dp,
                    end = 0.dp,
                    top = 0.dp,
                    bottom = 4.dp
                )
            ) {
                Text(text = stringResource(android.R.string.cancel))
            }

            // The weighted spacer pushes Cancel to the left edge and OK to the right.
            Spacer(modifier = Modifier.weight(1f))

            // This passes the current selection, which may be null.
            Button(
                onClick = { onClaimClick(selectedItem.value) },
                modifier = Modifier.padding(
                    start = 0.dp,
                    end = 8.dp,
                    top = 0.dp,
                    bottom = 4.dp
                ),
                colors = ButtonDefaults.buttonColors(containerColor = Color.DarkGray)
            ) {
                Text(text = stringResource(android.R.string.ok))
            }
        }
    }
}

/**
 * Finds the absolute flat index (matching the LazyColumn item order) of the
 * first node whose id is in [targetIds]: every node is one item, and an
 * expanded node with children adds a top divider, its children and a bottom
 * divider.
 */
private fun findFirstMatchFlatIndex(
    nodes: List<GetDeviceGroupTreeResponse>,
    targetIds: Set<Long>,
    isExpanded: (GetDeviceGroupTreeResponse) -> Boolean
): Int {
    // A single counter is shared across the recursion; it advances once for every list item
    // emitted before the match.
    var offset = 0
    fun walk(list: List<GetDeviceGroupTreeResponse>): Int? {
        for (node in list) {
            // The check comes before the increment, so the returned value is the node's own index.
            if (node.id in targetIds) return offset
            offset++ // this node visible
            if (isExpanded(node) && node.children.isNotEmpty()) {
                // This counts the row only when the node is open and has children.
                offset++ // top divider for this node
                walk(node.children)?.let { return it }
                offset++ // bottom divider for this node
            }
        }
        // Null means no match in this subtree; the caller goes on with offset already moved past
        // it.
        return null
    }
    // -1 when no visible node matches.
    return walk(nodes) ?: -1
}

/**
 * Extension function to insert a dynamic nodes into a LazyListScope.
 */
fun LazyListScope.nodes(
    nodes: List<GetDeviceGroupTreeResponse>,
    selectedItem: MutableState<GetDeviceGroupTreeResponse?>,
    onClick: (GetDeviceGroupTreeResponse) -> Unit,
    isExpanded: (GetDeviceGroupTreeResponse) -> Boolean,
    toggleExpanded: (GetDeviceGroupTreeResponse) -> Unit,
    depth: Int
) {
    // This emits rows in list order and depth-first, which is the order findFirstMatchFlatIndex
    // counts.
    nodes.forEach { node ->
        node(node, onClick, selectedItem, isExpanded, toggleExpanded, depth)
    }
}

/**
 * Extension function to insert a single node into a LazyListScope.
 */
fun LazyListScope.node(
    node: GetDeviceGroupTreeResponse,
    onClick: (GetDeviceGroupTreeResponse) -> Unit,
    selectedItem: MutableState<GetDeviceGroupTreeResponse?>,
    isExpanded: (GetDeviceGroupTreeResponse) -> Boolean,
    toggleExpanded: (GetDeviceGroupTreeResponse) -> Unit,
    depth: Int
) {
    // Keys built from the id keep each row's identity stable while filtering, so the ids must be
    // unique across the whole tree, because LazyColumn rejects duplicate keys.
    item(key = "area_${node.id}", contentType = "area_node") {
        // Determine background color based on selection
        val backgroundColor = if (selectedItem.value != node) {
            // Selection is compared with the node type's equality, so an equal but different
            // instance is also shown as selected.
            colorResource(R.color.color_bar_areas)
        } else {
            Color.LightGray
        }
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .wrapContentHeight()
                .background(color = backgroundColor, shape = RectangleShape)
                .clickable {
                    // The selection is updated before the callback, so the callback's code already
                    // sees the new selection.
                    selectedItem.value = node
                    onClick(node)
                }
                .padding(horizontal = 8.dp, vertical = 12.dp),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically
        ) {
            // Depth 1 means a top-level node, as passed from AreaView.
            val isRoot = depth == 1
            // A blank name on a top-level node shows the root label; a blank name deeper in the
            // tree shows only the id.
            val displayName: String? = when {
                node.name.isNotBlank() -> node.name
                isRoot -> stringResource(R.string.area_root)
                else -> null
            }
            // The indentation grows with depth: depth 3 gives 48 dp.
            Column(
                modifier = Modifier
                    .weight(1f)
                    .padding(start = (depth * 16).dp),
                verticalArrangement = if (displayName != null) Arrangement.Top else Arrangement.Center,
                horizontalAlignment = Alignment.Start
            ) {
                // Display id text
                Text(
                    text = node.id.toString(),
                    modifier = Modifier.padding(end = 8.dp),
                    fontSize = 18.sp
                )

                // Display name text
                if (displayName != null) {
                    Text(
                        text = displayName,
                        modifier = Modifier.padding(top = 2.dp),
                        fontSize = 14.sp
                    )
                }
            }

            // Only nodes with children get a chevron, so a leaf row has no way to toggle.
            if (node.children.isNotEmpty()) {
                // Animate rotation based on isExpanded state.
                // Closed = pointing DOWN, open = pointing UP.
                val rotation = animateFloatAsState(
                    targetValue = if (isExpanded(node)) -90f else 90f,
                    animationSpec = tween(durationMillis = 500)
                )
                // The icon has its own clickable, which handles taps on it, so a tap on the
                // chevron toggles expansion without selecting the row.
                Icon(
                    painter = rememberVectorPainter(Icons.Rounded.ChevronRight),
                    contentDescription = "Expand",
                    modifier = Modifier
                        .clickable { toggleExpanded(node) }
                        .size(48.dp)
                        .padding(10.dp)
                        .rotate(rotation.value)
                )
            }
        }
    }

    // Render children between separators when the node is expanded
    if (isExpanded(node)) {
        // Divider above the children list.
        item(key = "divider_top_${node.id}") {
            // The top divider is indented one step past the node's own content, at depth * 16 + 16
            // dp, so it lines up with the children.
            HorizontalDivider(
                modifier = Modifier
                    .background(colorResource(R.color.color_bar_areas_search))
                    .padding(start = (depth * 16 + 16).dp),
                thickness = 2.dp,
                color = Color.Gray.copy(alpha = 0.18f)
            )
        }

        // Recursive rendering of child nodes with depth + 1
        nodes(node.children, selectedItem, onClick, isExpanded, toggleExpanded, depth + 1)

        // Divider below the children list.
        item(key = "divider_bottom_${node.id}") {
            // The bottom divider has no indent, which closes the group across the full width.
            HorizontalDivider(
                modifier = Modifier.background(colorResource(R.color.color_bar_areas_search)),
                thickness = 2.dp,
                color = Color.Gray.copy(alpha = 0.18f)
            )
        }
    }
}

/**
 * Draws a [fadeColor] gradient over the top and bottom edges while [listState]
 * can still scroll in that direction.
 */
private fun Modifier.fadingEdges(
    fadeColor: Color,
    listState: LazyListState,
    height: Float = 24f
): Modifier =
    this.drawWithContent {
        // The list is drawn first, so the gradients lie on top of it.
        drawContent()
        // The height is in pixels, not dp. The brush runs from the fade color at 0 to transparent
        // at 24 px, and beyond endY it stays transparent, so the full-size rect only tints the top
        // band.
        if (listState.canScrollBackward) {
            drawRect(
                brush = Brush.verticalGradient(
                    listOf(fadeColor, Color.Transparent),
                    startY = 0f,
                    endY = height
                )
            )
        }
        // Above size.height - height the gradient stays transparent, so only the bottom 24 px fade
        // into the color.
        if (listState.canScrollForward) {
            drawRect(
                brush = Brush.verticalGradient(
                    listOf(Color.Transparent, fadeColor),
                    startY = size.height - height,
                    endY = size.height
                )
            )
        }
    }
