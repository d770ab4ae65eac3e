package com.lorvinex.feature.certFetching

/**
 * Body of DeviceService.getDeviceTree; nothing reads its fields yet.
 */
class GetDeviceTreeResponse
