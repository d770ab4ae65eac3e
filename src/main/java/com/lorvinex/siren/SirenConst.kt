/*
 * Integer codes shared by the siren messages: the header byte of each request and reply, their
 * common message type and payload versions.
 */
package com.lorvinex.siren

object SirenConst {
    const val PBN_SIREN_ACTIVATE = 54
    const val PNB_SIREN_ACTIVATED = 55

    const val PBN_SIREN_DEACTIVATE = 56
    const val PNB_SIREN_DEACTIVATED = 57

    // Тип активного сообщения сирены
    const val AMID_SIREN = 163

    const val SIREN_ACTIVATE_VERSION_1 = 1
    const val SIREN_ACTIVATED_VERSION_1 = 1

    const val SIREN_DEACTIVATE_VERSION_1 = 1
    const val SIREN_DEACTIVATED_VERSION_1 = 1
}
