/*
 * Builds the motesearch initiate control message for the control port. Each constructor fills the
 * fields inherited from SearchForMotesMessage and then syncs them with the 12-byte payload. The
 * local constructors set both output powers to 0 and the address to 0xffff, take period and count
 * from the injected preferences unless given, then pack. The received-data constructor applies the
 * same defaults and then replaces them by unpacking. A parcel rebuild has the base class read the
 * fields back and then repacks them.
 */
package com.lorvinex.motesearch.message

import android.os.Parcel
import android.os.Parcelable
import com.lorvinex.message.ActiveMessage
import com.lorvinex.motesearch.MoteSearchConst
import com.lorvinex.util.AppPreferences
import org.koin.core.Koin
import org.koin.core.component.KoinComponent
import org.koin.core.component.inject

class InitiateMessage : SearchForMotesMessage, KoinComponent {

    constructor(src: Int, dst: Int, channel: Int) : super(src, dst, ActiveMessage.DEFAULT_GROUP, MoteSearchConst.AMID_MS_CONTROL_PORT, null){
        initiatorOutputPower = 0
        remoteOutputPower= 0
        // appPrefs is a lazy Koin injection, so the preferences are resolved here on first access.
        period = appPrefs.motesearchPeriod
        count = appPrefs.motesearchCount
        address = 0xffff

        this.channel = channel
        packData()
    }

    constructor(src: Int, dst: Int, channel: Int, period: Int, count: Int) : super(src, dst, ActiveMessage.DEFAULT_GROUP, MoteSearchConst.AMID_MS_CONTROL_PORT, null){
        initiatorOutputPower = 0
        remoteOutputPower= 0
        this.period = appPrefs.motesearchPeriod
        this.count = appPrefs.motesearchCount
        address = 0xffff

        this.channel = channel

        // These explicit values replace the preference values assigned just above, so the packed
        // payload carries the caller's period and count.
        this.period = period
        this.count = count

        packData()
    }

    @Throws(ClassNotFoundException::class)
    constructor(src: Int, dst: Int, group: Int, data: ByteArray?) : super(src, dst, group, MoteSearchConst.AMID_MS_CONTROL_PORT, data){
        initiatorOutputPower = 0
        remoteOutputPower= 0
        period = appPrefs.motesearchPeriod
        count = appPrefs.motesearchCount
        address = 0xffff

        // Every default above is overwritten by the decoded values; a null or non-12-byte array
        // makes unpackData throw ClassNotFoundException, so construction fails.
        unpackData()
    }

    private constructor(parcel: Parcel) : super(parcel) {
        // Rebuilds the payload from the fields read from the parcel.
        packData()
    }

    override fun toString() = "motesearch initiate " + super.toString()

    /**
     * The base class writes this value as payload byte 0 through its cached headerValue.
     */
    override val header get() = InitiateMessage.header

    private val appPrefs: AppPreferences by inject()

    override fun getKoin(): Koin = super<KoinComponent>.getKoin()

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<InitiateMessage> = object : Parcelable.Creator<InitiateMessage> {
            override fun createFromParcel(parcel: Parcel) = InitiateMessage(parcel)
            override fun newArray(size: Int) = arrayOfNulls<InitiateMessage>(size)
        }

        const val header = MoteSearchConst.MS_INITIATE
    }

}
