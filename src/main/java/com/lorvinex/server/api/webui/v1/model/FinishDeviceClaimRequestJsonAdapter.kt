/*
 * Maps FinishDeviceClaimRequest to and from a JSON object with the names proof, device_group_id
 * and device_type. fromJson collects values into nullable locals and skips unknown names. It
 * builds the request only when all three were read with non-null values, and toJson writes them
 * back in the same order. One String adapter serves both text fields, and a Long adapter handles
 * the group id; both come from Moshi at construction.
 */
package com.lorvinex.server.api.webui.v1.model

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.internal.Util

class FinishDeviceClaimRequestJsonAdapter(
  moshi: Moshi
) : JsonAdapter<FinishDeviceClaimRequest>() {
  /**
   * selectName returns indices 0, 1 and 2 in this order, matching the when branches below.
   */
  private val options: JsonReader.Options = JsonReader.Options.of("proof",
      "device_group_id", "device_type")

  private val stringAdapter: JsonAdapter<String> = moshi.adapter(String::class.java, emptySet(),
      "proof")

  private val longAdapter: JsonAdapter<Long> = moshi.adapter(Long::class.java,
      emptySet(), "deviceGroupId")

  override fun toString(): String = buildString(46) {
      append("GeneratedJsonAdapter(").append("FinishDeviceClaimRequest").append(')') }

  override fun fromJson(reader: JsonReader): FinishDeviceClaimRequest {
    var proof: String? = null
    // Held as Long? so that an unread group id can be told apart from a real 0 until the
    // missingProperty check.
    var deviceGroupId: Long? = null
    var deviceType: String? = null
    reader.beginObject()
    while (reader.hasNext()) {
      when (reader.selectName(options)) {
        0 -> proof = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("proof", "proof",
            reader)
        // Any null result stops parsing with unexpectedNull, naming deviceGroupId and
        // device_group_id.
        1 -> deviceGroupId = longAdapter.fromJson(reader) ?: throw Util.unexpectedNull(
            "deviceGroupId", "device_group_id", reader)
        2 -> deviceType = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("deviceType",
            "device_type", reader)
        -1 -> {
          // Unknown name, skip it.
          reader.skipName()
          reader.skipValue()
        }
      }
    }
    reader.endObject()
    return FinishDeviceClaimRequest(
        proof = proof ?: throw Util.missingProperty("proof", "proof", reader),
        deviceGroupId = deviceGroupId ?: throw Util.missingProperty("deviceGroupId",
            "device_group_id", reader),
        deviceType = deviceType ?: throw Util.missingProperty("deviceType", "device_type", reader)
    )
  }

  override fun toJson(writer: JsonWriter, value_: FinishDeviceClaimRequest?) {
    if (value_ == null) {
      throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
    }
    writer.beginObject()
    writer.name("proof")
    stringAdapter.toJson(writer, value_.proof)
    writer.name("device_group_id")
    longAdapter.toJson(writer, value_.deviceGroupId)
    writer.name("device_type")
    stringAdapter.toJson(writer, value_.deviceType)
    writer.endObject()
  }
}
