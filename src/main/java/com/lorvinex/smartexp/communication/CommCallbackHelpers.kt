/*
 * Registers per-AM security settings with the DSecJNI instance. Most AMs get DSEC_AUTHCRYPT with
 * secInstCount 0x0D, the certificate-update AM gets 0x01, and the token-signature and
 * unencrypted-shared AMs get DSEC_NONE with 0x00. All of them use MAX_PAYLOAD_LEN (84). The
 * instance is returned inside a WeakReference, so holding the result does not keep dsec from being
 * collected.
 */
package com.lorvinex.smartexp.communication

import com.lorvinex.alarm.AlarmConst
import com.lorvinex.cert_upload.CertUploadConst
import com.lorvinex.confparam.ConfParamConst
import com.lorvinex.image.ImageConst
import com.lorvinex.modeluge.ModelugeConst
import com.lorvinex.modem_log.ModemLogConst
import com.lorvinex.reboot.RebootConst
import com.lorvinex.rtc.RtcConst
import com.lorvinex.security.AmConfig
import com.lorvinex.security.DSecJNI
import com.lorvinex.siren.SirenConst
import com.lorvinex.smartexp.CommonConst
import com.lorvinex.smartexp.SmartexpConst

import java.lang.ref.WeakReference

fun configureAms(dsec: DSecJNI): WeakReference<DSecJNI> {
    val encryptMode = AmConfig.SecurityMode.DSEC_AUTHCRYPT
    // This count is shared by every authcrypt AM except the certificate-update one.
    val secInstCount = 0x0D
    dsec.configureAm(AlarmConst.AMID_ALARM, encryptMode, secInstCount, SmartexpConst.MAX_PAYLOAD_LEN)
    dsec.configureAm(AlarmConst.AMID_HANDHELD_MODE, encryptMode, secInstCount, SmartexpConst.MAX_PAYLOAD_LEN)
    dsec.configureAm(CommonConst.AMID_ENCRYPTED, encryptMode, secInstCount, SmartexpConst.MAX_PAYLOAD_LEN)
    dsec.configureAm(ModelugeConst.AMID_MODELUGE, encryptMode, secInstCount, SmartexpConst.MAX_PAYLOAD_LEN)
    dsec.configureAm(ModelugeConst.AMID_CAM_MODELUGE, encryptMode, secInstCount, SmartexpConst.MAX_PAYLOAD_LEN)
    dsec.configureAm(ConfParamConst.AMID_CONF, encryptMode, secInstCount, SmartexpConst.MAX_PAYLOAD_LEN)
    dsec.configureAm(ImageConst.AMID_CHEESE, encryptMode, secInstCount, SmartexpConst.MAX_PAYLOAD_LEN)
    dsec.configureAm(ImageConst.AMID_IMAGE, encryptMode, secInstCount, SmartexpConst.MAX_PAYLOAD_LEN)
    dsec.configureAm(RebootConst.AMID_REBOOT, encryptMode, secInstCount, SmartexpConst.MAX_PAYLOAD_LEN)
    dsec.configureAm(SirenConst.AMID_SIREN, encryptMode, secInstCount, SmartexpConst.MAX_PAYLOAD_LEN)
    dsec.configureAm(RtcConst.AMID_RTC, encryptMode, secInstCount, SmartexpConst.MAX_PAYLOAD_LEN)
    // Same mode as the others, but with a count of 0x01 instead of the shared 0x0D.
    dsec.configureAm(CertUploadConst.AMID_CERT_UPDATE, AmConfig.SecurityMode.DSEC_AUTHCRYPT, 0x01, SmartexpConst.MAX_PAYLOAD_LEN)
    dsec.configureAm(CertUploadConst.AMID_DEVICE_CLAIM, encryptMode, secInstCount, SmartexpConst.MAX_PAYLOAD_LEN)
    // these AMs are sent unprotected
    dsec.configureAm(CertUploadConst.AMID_TOKEN_SIGNATURE, AmConfig.SecurityMode.DSEC_NONE, 0x00, SmartexpConst.MAX_PAYLOAD_LEN)
    dsec.configureAm(CertUploadConst.AMID_UNENCRYPTED_SHARED, AmConfig.SecurityMode.DSEC_NONE, 0x00, SmartexpConst.MAX_PAYLOAD_LEN)
    // Listed after the unprotected AMs but uses the shared authcrypt settings.
    dsec.configureAm(ModemLogConst.AMID_MODEM_LOGGING, encryptMode, secInstCount, SmartexpConst.MAX_PAYLOAD_LEN)
    // The caller must keep its own strong reference to dsec, or get() may later return null.
    return WeakReference(dsec)
}
