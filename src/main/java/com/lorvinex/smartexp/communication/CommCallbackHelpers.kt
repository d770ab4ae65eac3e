package com.lorvinex.smartexp.communication

import com.lorvinex.security.AmConfig
import com.lorvinex.security.DSecJNI
import com.lorvinex.smartexp.SmartexpConst

import java.lang.ref.WeakReference

/**
 * Registers per-AM security settings with the native layer; AM 132 carries key exchange. Only a
 * weak reference is returned, so the caller must keep dsec strongly reachable elsewhere.
 */
fun configureAms(dsec: DSecJNI): WeakReference<DSecJNI> {
    val encryptMode = AmConfig.SecurityMode.DSEC_AUTHCRYPT
    // Shared instance count for the encrypted AMs; 134 uses 0x01 instead.
    val secInstCount = 0x0D
    dsec.configureAm(129, encryptMode, secInstCount, SmartexpConst.MAX_PAYLOAD_LEN)
    dsec.configureAm(157, encryptMode, secInstCount, SmartexpConst.MAX_PAYLOAD_LEN)
    dsec.configureAm(132, encryptMode, secInstCount, SmartexpConst.MAX_PAYLOAD_LEN)
    dsec.configureAm(136, encryptMode, secInstCount, SmartexpConst.MAX_PAYLOAD_LEN)
    dsec.configureAm(159, encryptMode, secInstCount, SmartexpConst.MAX_PAYLOAD_LEN)
    dsec.configureAm(144, encryptMode, secInstCount, SmartexpConst.MAX_PAYLOAD_LEN)
    dsec.configureAm(141, encryptMode, secInstCount, SmartexpConst.MAX_PAYLOAD_LEN)
    dsec.configureAm(139, encryptMode, secInstCount, SmartexpConst.MAX_PAYLOAD_LEN)
    dsec.configureAm(137, encryptMode, secInstCount, SmartexpConst.MAX_PAYLOAD_LEN)
    dsec.configureAm(163, encryptMode, secInstCount, SmartexpConst.MAX_PAYLOAD_LEN)
    dsec.configureAm(128, encryptMode, secInstCount, SmartexpConst.MAX_PAYLOAD_LEN)
    dsec.configureAm(134, AmConfig.SecurityMode.DSEC_AUTHCRYPT, 0x01, SmartexpConst.MAX_PAYLOAD_LEN)
    dsec.configureAm(170, encryptMode, secInstCount, SmartexpConst.MAX_PAYLOAD_LEN)
    // these AMs are sent unprotected
    dsec.configureAm(171, AmConfig.SecurityMode.DSEC_NONE, 0x00, SmartexpConst.MAX_PAYLOAD_LEN)
    dsec.configureAm(172, AmConfig.SecurityMode.DSEC_NONE, 0x00, SmartexpConst.MAX_PAYLOAD_LEN)
    dsec.configureAm(164, encryptMode, secInstCount, SmartexpConst.MAX_PAYLOAD_LEN)
    return WeakReference(dsec)
}
