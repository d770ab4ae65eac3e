/*
 * Lists per-device permissions as snake_case constants, so each name() returns that exact text,
 * all typed under the sealed Permission interface.
 */
package com.lorvinex.server.api.webui.v3.model

enum class DevicePermission : Permission {
    view_alarms,
    modify_alarms,
    view_device,
    modify_device,
    modify_schedule,
    view_dashboard,
    unrestricted_photo_resolution_change,
    unrestricted_view_resolution_change,
    view_location,
    modify_location,
    management,
    arm_disarm,
    image_retention,
    view_timelapse,
    modify_timelapse,
    view_blurred_alarms,
    view_blurred_timelapse,
}
