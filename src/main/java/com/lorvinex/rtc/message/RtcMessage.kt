/*
 * Carries a real-time-clock reading as a 12-byte big-endian payload: one header byte, then year,
 * month, day, hour, minute, second, week, weekday and day-of-year. unpackData decodes a received
 * payload into the tm fields and a Calendar. packData writes the same fields back in the same
 * order, so the two methods and the byte layout must change together. Parcels carry the nine
 * fields as ints after the base data, and the Parcel constructor re-packs the payload and rebuilds
 * calendar from them.
 */
package com.lorvinex.rtc.message

import android.os.Parcel
import android.os.Parcelable
import com.lorvinex.message.ActiveMessage
import com.lorvinex.rtc.RtcConst
import com.lorvinex.util.ByteBufferAccess
import java.nio.Buffer
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.util.Calendar

class RtcMessage : ActiveMessage {
	private var tmYear: Int = 0
	private var tmMon: Int = 0
	private var tmMday: Int = 0
	private var tmHour: Int = 0
	private var tmMin: Int = 0
	private var tmSec: Int = 0
	private var tmWeek: Int = 0
	private var tmWday: Int = 0
	private var tmYday: Int = 0

	/**
	 * Built from year, month, day, hour, minute and second only. Week, weekday and day-of-year are
	 * not applied, and fields such as milliseconds keep the current-time values from
	 * Calendar.getInstance.
	 */
	lateinit var calendar: Calendar

	@Throws(ClassNotFoundException::class)
	override fun unpackData() {
		if (data?.size != correctDataLength) throw ClassNotFoundException()
		// skip the header byte
		val buffer = (ByteBuffer.wrap(data!!).order(ByteOrder.BIG_ENDIAN) as Buffer).position(1) as ByteBuffer
		val access = ByteBufferAccess(buffer)
		tmYear = access.unsignedShort
		tmMon = access.unsignedByte
		tmMday = access.unsignedByte
		tmHour = access.unsignedByte
		tmMin = access.unsignedByte
		tmSec = access.unsignedByte
		tmWeek = access.unsignedByte
		tmWday = access.unsignedByte
		tmYday = access.unsignedShort
		val cal = Calendar.getInstance()
		cal.set(tmYear, tmMon, tmMday, tmHour, tmMin, tmSec)
		calendar = cal
	}

	override fun packData() {
		if (data == null) data = ByteArray(correctDataLength)
		val byteBuffer = ByteBuffer.wrap(data!!).order(ByteOrder.BIG_ENDIAN)
		val access = ByteBufferAccess(byteBuffer)
		access.putUnsignedByte(header)
		access.putUnsignedShort(tmYear)
		access.putUnsignedByte(tmMon)
		access.putUnsignedByte(tmMday)
		access.putUnsignedByte(tmHour)
		access.putUnsignedByte(tmMin)
		access.putUnsignedByte(tmSec)
		access.putUnsignedByte(tmWeek)
		access.putUnsignedByte(tmWday)
		access.putUnsignedShort(tmYday)
	}

	override fun toString(): String = "RTC " + super.toString("$tmYear-$tmMon-$tmMday $tmHour:$tmMin:$tmSec wday: $tmWday week: $tmWeek yday $tmYday")

	internal companion object {
		const val header = RtcConst.PNB_RTC
		// 1 header byte + 2 year + 7 single-byte fields + 2 day-of-year = 12.
		const val correctDataLength = 12
		@JvmField
		val CREATOR = object : Parcelable.Creator<RtcMessage> {
			override fun createFromParcel(parcel: Parcel): RtcMessage = RtcMessage(parcel)

			override fun newArray(size: Int): Array<RtcMessage?> = arrayOfNulls(size)
		}
	}

	@Throws(ClassNotFoundException::class)
	constructor(src: Int, dst: Int, group: Int, data: ByteArray) : super(src, dst, group, RtcConst.AMID_RTC, data) {
		unpackData()
	}

	private constructor(parcel: Parcel) : super(parcel) {
		// These reads must stay in the same order that writeToParcel writes the fields.
		tmYear = parcel.readInt()
		tmMon = parcel.readInt()
		tmMday = parcel.readInt()
		tmHour = parcel.readInt()
		tmMin = parcel.readInt()
		tmSec = parcel.readInt()
		tmWeek = parcel.readInt()
		tmWday = parcel.readInt()
		tmYday = parcel.readInt()
		packData()
		val cal = Calendar.getInstance()
		cal.set(tmYear, tmMon, tmMday, tmHour, tmMin, tmSec)
		calendar = cal
	}

	override fun writeToParcel(out: Parcel, flags: Int) {
		super.writeToParcel(out, flags)
		out.writeInt(tmYear)
		out.writeInt(tmMon)
		out.writeInt(tmMday)
		out.writeInt(tmHour)
		out.writeInt(tmMin)
		out.writeInt(tmSec)
		out.writeInt(tmWeek)
		out.writeInt(tmWday)
		out.writeInt(tmYday)
	}

	override fun describeContents(): Int = 0
}
