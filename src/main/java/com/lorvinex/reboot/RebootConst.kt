/*
 * Constants for reboot messages: two packet types, an AM id and version numbers.
 */
package com.lorvinex.reboot

object RebootConst {
    const val PMM_REBOOT            = 0x40
    const val PMM_REBOOT_ACK        = 0x41

    const val AMID_REBOOT           = 0x89  // 137

    const val REBOOT_VERSION_1      = 1
    const val REBOOT_ACK_VERSION_1  = 1
}
