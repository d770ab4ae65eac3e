/*
 * Builds and checks the one-byte request that carries only the RTC get header, typed
 * RtcConst.AMID_RTC. Outgoing messages come from the source/destination constructor, which fills
 * the payload through packData. Received payloads go through the four-argument constructor, where
 * unpackData accepts them only when they are exactly one byte long. Parcel restores rebuild the
 * payload with packData.
 */
package com.lorvinex.rtc.message

import android.os.Parcel
import android.os.Parcelable
import com.lorvinex.message.ActiveMessage
import com.lorvinex.rtc.RtcConst
import com.lorvinex.util.ByteBufferAccess
import java.nio.ByteBuffer
import java.nio.ByteOrder

class GetRtcMessage : ActiveMessage {
	@Throws(ClassNotFoundException::class)
	override fun unpackData() {
		// Any length other than 1 throws ClassNotFoundException, and so does a null payload. The
		// header byte itself is not checked.
		if (data?.size != correctDataLength) throw ClassNotFoundException()
	}

	override fun packData() {
		if (data == null) data = ByteArray(correctDataLength)
		val byteBuffer = ByteBuffer.wrap(data!!).order(ByteOrder.BIG_ENDIAN)
		val access = ByteBufferAccess(byteBuffer)
		access.putUnsignedByte(header)
	}

	override fun toString(): String = "GetRtc " + super.toString()

	internal companion object {
		const val header = RtcConst.PBN_GET_RTC
		const val correctDataLength = 1
		@JvmField
		val CREATOR = object : Parcelable.Creator<GetRtcMessage> {
			override fun createFromParcel(parcel: Parcel): GetRtcMessage = GetRtcMessage(parcel)

			override fun newArray(size: Int): Array<GetRtcMessage?> = arrayOfNulls(size)
		}
	}

	private constructor(parcel: Parcel) : super(parcel) {
		packData()
	}

	override fun describeContents(): Int = 0

	constructor(src: Int, dst: Int) : super() {
		type = RtcConst.AMID_RTC
		this.src = src
		this.dst = dst
		packData()
	}

	@Throws(ClassNotFoundException::class)
	constructor(src: Int, dst: Int, group: Int, data: ByteArray) : super(src, dst, group, RtcConst.AMID_RTC, data) {
		unpackData()
	}
}
