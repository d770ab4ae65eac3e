/*
 * Names the four claim states a device can be in, written in lowercase.
 */
package com.lorvinex.smartexp.device

enum class DeviceClaimStatus { claimed, claiming, error, initial }
