/*
 * Maps a radio message, given as source, destination, group, AM type and payload, to a typed
 * subclass. getMessage is the entry point. It asks typed() for a match and falls back to a plain
 * ActiveMessage built from the same values when typed() returns null or a constructor throws.
 * typed() switches first on the AM type and then, for most types, on the unsigned first payload
 * byte. The chosen constructor receives the whole payload, header byte included. The modeluge,
 * cert, claiming-certificate, token signature and key exchange classes also receive the AM type;
 * the others do not. The factory has no fields and keeps no state between calls.
 */
package com.lorvinex.smartexp

import com.lorvinex.alarm.AlarmConst
import com.lorvinex.alarm.message.AlarmMessage
import com.lorvinex.alarm.message.AlarmV3Message
import com.lorvinex.alarm.message.AlarmV4Message
import com.lorvinex.alarm.message.AlarmV5Message
import com.lorvinex.alarm.message.HandheldModeStateMessage
import com.lorvinex.alarm.message.NoAlarmAckMessage
import com.lorvinex.cert_upload.CertUploadConst
import com.lorvinex.cert_upload.message.CertUpdateMessage
import com.lorvinex.claiming.message.AckDeviceClaimMessage
import com.lorvinex.claiming.message.CertificateConst
import com.lorvinex.claiming.message.TokenSignatureCertDataMessage
import com.lorvinex.claiming.message.TokenSignatureConst
import com.lorvinex.claiming.message.TokenSignatureMessage
import com.lorvinex.claiming.message.TokenSignatureResponseMessage
import com.lorvinex.claiming.message.UnencryptedCertDataResponseMessage
import com.lorvinex.claiming.message.UnencryptedCertErrorMessage
import com.lorvinex.confparam.ConfParamConst
import com.lorvinex.confparam.message.AckSetParamMessage
import com.lorvinex.confparam.message.BBInfoMessage
import com.lorvinex.confparam.message.ConfListMessage
import com.lorvinex.confparam.message.ParamInfoMessage
import com.lorvinex.image.ImageConst
import com.lorvinex.image.message.CameraShootDoneMessage
import com.lorvinex.image.message.ImageDataMessage
import com.lorvinex.image.message.RoiDataMessage
import com.lorvinex.message.ActiveMessage
import com.lorvinex.message.IActiveMessageFactory
import com.lorvinex.modeluge.ModelugeConst
import com.lorvinex.modeluge.message.InfoMessage
import com.lorvinex.modeluge.message.MissingSegmentsListMessage
import com.lorvinex.modeluge.message.SlotInfoMessage
import com.lorvinex.modeluge.message.SuccessMessage
import com.lorvinex.modem_log.ModemLogConst
import com.lorvinex.modem_log.message.ConnectModemAckMessage
import com.lorvinex.modem_log.message.LogMsgHeaderMessage
import com.lorvinex.modem_log.message.LogMsgSegmentMessage
import com.lorvinex.modem_log.message.LoggingTurnedOffMessage
import com.lorvinex.modem_log.message.LoggingTurnedOnMessage
import com.lorvinex.modem_log.message.PowerDownModemAckMessage
import com.lorvinex.motesearch.MoteSearchConst
import com.lorvinex.motesearch.message.ChannelSetMessage
import com.lorvinex.motesearch.message.DoneMessage
import com.lorvinex.motesearch.message.QueryMessage
import com.lorvinex.motesearch.message.ResponseMessage
import com.lorvinex.motesearch.message.ResultMessage
import com.lorvinex.reboot.RebootConst
import com.lorvinex.reboot.message.RebootAckMessage
import com.lorvinex.rtc.RtcConst
import com.lorvinex.rtc.message.RtcMessage
import com.lorvinex.security.DSec
import com.lorvinex.security.message.KeyExchangeDataMessage
import com.lorvinex.siren.SirenConst
import com.lorvinex.siren.message.SirenActivatedMessage
import com.lorvinex.siren.message.SirenDeactivatedMessage
import com.lorvinex.trace.TraceConst
import com.lorvinex.trace.message.TraceCompleteMessage
import timber.log.Timber
import com.lorvinex.image.message.ErrorMessage as ImageErrorMessage
import com.lorvinex.modeluge.message.AckMessage as ModelugeAckMessage
import com.lorvinex.modeluge.message.ErrorMessage as ModelugeErrorMessage
import com.lorvinex.motesearch.message.ErrorMessage as MoteSearchErrorMessage

/**
 * Turns each received message, and each outgoing unencrypted one, into the message class its
 * receivers listen for, chosen by AM type and, where a type is shared, by the header byte
 * data[0]. Anything unknown or undecodable stays a plain ActiveMessage, so nothing is dropped.
 * Only headers a device sends are typed; the only outgoing ones that pass here typed are mote
 * search queries, token signature requests and key exchange data, whose classes pack back to the
 * same bytes.
 */
class ActiveMessageFactory : IActiveMessageFactory {

    /**
     * Every caller passes (src, dst, group, AM type, data), whatever the interface's parameter
     * names say.
     */
    override fun getMessage(src: Int, dst: Int, group: Int, type: Int, data: ByteArray?): ActiveMessage {
        // The return inside let leaves getMessage at once with the typed message; a null from
        // typed() falls through to the plain message at the end.
        try {
            typed(src, dst, group, type, data)?.let { return it }
        } catch (e: ClassNotFoundException) {
            Timber.d("am_id %x not decodable as its class", type)
        } catch (e: RuntimeException) {
            Timber.w(e, "am_id %x not decodable as its class", type)
        }
        // Built from the received values unchanged, data possibly null, so receivers of the plain
        // type still get the raw bytes.
        return ActiveMessage(src, dst, group, type, data)
    }

    /**
     * Null means no typed class applies. Exceptions from constructors are not caught here and
     * propagate to getMessage.
     */
    private fun typed(src: Int, dst: Int, group: Int, type: Int, data: ByteArray?): ActiveMessage? {
        // A null or empty payload has no header byte. Even the headerless ROI and cert update
        // branches never see one, so such messages always come back untyped.
        if (data == null || data.isEmpty()) return null
        // The mask turns the signed byte into 0..255, so a byte 0xF0 compares as 240, not -16,
        // against the int header constants.
        val header = data[0].toInt() and 0xff
        // Kotlin's when takes the first matching branch, so if two AM type constants had the same
        // value only the earlier branch would be reached.
        return when (type) {
            // Headers on the search port are separate from those on the control port below, so the
            // same header byte may mean different classes on the two types.
            MoteSearchConst.AMID_MS_SEARCH_PORT -> when (header) {
                QueryMessage.header -> QueryMessage(src, dst, group, data)
                ResponseMessage.header -> ResponseMessage(src, dst, group, data)
                ResultMessage.header -> ResultMessage(src, dst, group, data)
                else -> null
            }
            MoteSearchConst.AMID_MS_CONTROL_PORT -> when (header) {
                DoneMessage.header -> DoneMessage(src, dst, group, data)
                ChannelSetMessage.header -> ChannelSetMessage(src, dst, group, data)
                MoteSearchErrorMessage.header -> MoteSearchErrorMessage(src, dst, group, data)
                else -> null
            }
            ConfParamConst.AMID_CONF -> when (header) {
                ConfListMessage.header -> ConfListMessage(src, dst, group, data)
                ParamInfoMessage.header -> ParamInfoMessage(src, dst, group, data)
                BBInfoMessage.header -> BBInfoMessage(src, dst, group, data)
                AckSetParamMessage.header -> AckSetParamMessage(src, dst, group, data)
                else -> null
            }
            // With a V4 header, a payload of exactly correctDataLength bytes becomes V4; any other
            // length, shorter or longer, is handed to the V5 constructor.
            AlarmConst.AMID_ALARM -> when (header) {
                AlarmMessage.header -> AlarmMessage(src, dst, group, data)
                AlarmV3Message.header -> AlarmV3Message(src, dst, group, data)
                // Versions 4 and 5 share the header and differ in length.
                AlarmV4Message.header ->
                    if (data.size == AlarmV4Message.correctDataLength) AlarmV4Message(src, dst, group, data)
                    else AlarmV5Message(src, dst, group, data)
                else -> null
            }
            // On the encrypted AM type only the no-alarm ack header is typed; every other header
            // stays a plain ActiveMessage.
            CommonConst.AMID_ENCRYPTED ->
                if (header == AlarmConst.PMM_NO_ALARM_ACK) NoAlarmAckMessage(src, dst, group, data) else null
            AlarmConst.AMID_HANDHELD_MODE ->
                if (header == AlarmConst.PMM_HM_STATE) HandheldModeStateMessage(src, dst, group, data) else null
            RebootConst.AMID_REBOOT ->
                if (header == RebootConst.PMM_REBOOT_ACK) RebootAckMessage(src, dst, group, data) else null
            // RTC, trace and handheld-mode types each recognise a single header; any other first
            // byte falls back to untyped.
            RtcConst.AMID_RTC -> if (header == RtcConst.PNB_RTC) RtcMessage(src, dst, group, data) else null
            TraceConst.AMID_TRACE ->
                if (header == TraceCompleteMessage.header) TraceCompleteMessage(src, dst, group, data) else null
            // Image data is typed only with its data header, while the ROI type below is typed
            // whatever its first byte is.
            ImageConst.AMID_IMAGE_DATA ->
                if (header == ImageConst.PNB_IMAGE_DATA) ImageDataMessage(src, dst, group, data) else null
            // ROI data carries no header byte.
            ImageConst.AMID_IMAGE_ROI_DATA -> RoiDataMessage(src, dst, group, data)
            // Camera shot completion and the image error each live on their own AM type, checked
            // by a single header.
            ImageConst.AMID_CHEESE ->
                if (header == CameraShootDoneMessage.header) CameraShootDoneMessage(src, dst, group, data) else null
            ImageConst.AMID_IMAGE ->
                if (header == ImageErrorMessage.header) ImageErrorMessage(src, dst, group, data) else null
            // Both modeluge AM types share one header table. The type is passed on so the typed
            // message is built with the AM type it arrived on.
            ModelugeConst.AMID_MODELUGE, ModelugeConst.AMID_CAM_MODELUGE -> when (header) {
                ModelugeConst.MD_INFO -> InfoMessage(src, dst, group, type, data)
                ModelugeConst.MD_FLASH_SLOT_INFO -> SlotInfoMessage(src, dst, group, type, data)
                ModelugeConst.MD_FLASH_SEGMENTS_LIST -> MissingSegmentsListMessage(src, dst, group, type, data)
                ModelugeConst.MD_ACK -> ModelugeAckMessage(src, dst, group, type, data)
                ModelugeConst.MD_SUCCESS -> SuccessMessage(src, dst, group, type, data)
                ModelugeConst.MD_ERROR -> ModelugeErrorMessage(src, dst, group, type, data)
                else -> null
            }
            // Each modem logging header maps to exactly one class; unknown ones stay plain.
            ModemLogConst.AMID_MODEM_LOGGING -> when (header) {
                ModemLogConst.PNB_LOGGING_TURNED_ON -> LoggingTurnedOnMessage(src, dst, group, data)
                ModemLogConst.PNB_LOGGING_TURNED_OFF -> LoggingTurnedOffMessage(src, dst, group, data)
                ModemLogConst.PNB_LOG_MSG_HEADER -> LogMsgHeaderMessage(src, dst, group, data)
                ModemLogConst.PNB_LOG_MSG_SEGMENT -> LogMsgSegmentMessage(src, dst, group, data)
                ModemLogConst.PNB_CONNECT_MODEM_ACK -> ConnectModemAckMessage(src, dst, group, data)
                ModemLogConst.PNB_POWER_DOWN_MODEM_ACK -> PowerDownModemAckMessage(src, dst, group, data)
                else -> null
            }
            // The siren type recognises only the activated and deactivated headers.
            SirenConst.AMID_SIREN -> when (header) {
                SirenConst.PNB_SIREN_ACTIVATED -> SirenActivatedMessage(src, dst, group, data)
                SirenConst.PNB_SIREN_DEACTIVATED -> SirenDeactivatedMessage(src, dst, group, data)
                else -> null
            }
            // Any non-empty payload on the cert update type becomes CertUpdateMessage, with no
            // header check.
            CertUploadConst.AMID_CERT_UPDATE -> CertUpdateMessage(src, dst, group, type, data)
            // Only the claim response header is typed here. The constructor's first argument is
            // always 0 from this factory.
            CertUploadConst.AMID_DEVICE_CLAIM ->
                // The error code is read from the payload.
                if (header == AckDeviceClaimMessage.DC_TYPE_CLAIM_RESPONSE) AckDeviceClaimMessage(0, src, dst, group, data) else null
            // Request, response and cert data share one AM type and differ only in the header
            // byte.
            CertUploadConst.AMID_TOKEN_SIGNATURE -> when (header) {
                TokenSignatureConst.TOKEN_SIGNATURE_REQUEST -> TokenSignatureMessage(src, dst, group, type, data)
                TokenSignatureConst.TOKEN_SIGNATURE_RESPONSE -> TokenSignatureResponseMessage(src, dst, group, type, data)
                TokenSignatureConst.TOKEN_SIGNATURE_CERT_DATA -> TokenSignatureCertDataMessage(src, dst, group, type, data)
                else -> null
            }
            // Certificate responses and errors arrive on the shared unencrypted type; other
            // headers on it stay plain.
            CertUploadConst.AMID_UNENCRYPTED_SHARED -> when (header) {
                CertificateConst.UNENCRYPTED_CERT_RESPONSE -> UnencryptedCertDataResponseMessage(src, dst, group, type, data)
                CertificateConst.UNENCRYPTED_CERT_ERROR -> UnencryptedCertErrorMessage(src, dst, group, type, data)
                else -> null
            }
            // Only the certificate header of the key exchange type is typed; any other key
            // exchange payload reaches receivers as a plain ActiveMessage.
            DSec.DSEC_KEYEXCHANGE_AM ->
                if (header == DSec.KEY_EXCHANGE_CERT) KeyExchangeDataMessage(src, dst, group, type, data) else null
            else -> null
        }
    }
}
