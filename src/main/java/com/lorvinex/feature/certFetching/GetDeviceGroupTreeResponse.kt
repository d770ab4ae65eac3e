package com.lorvinex.feature.certFetching

/**
 * One device group (area) of the workspace tree, with its subgroups.
 */
data class GetDeviceGroupTreeResponse(
    val id: Long,
    val name: String,
    val children: List<GetDeviceGroupTreeResponse>
)
