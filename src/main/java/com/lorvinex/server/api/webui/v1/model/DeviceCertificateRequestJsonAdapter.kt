/*
 * Reads and writes DeviceCertificateRequest as a JSON object with the single name
 * device_certificate, using a String adapter from the supplied Moshi instance. fromJson skips any
 * other names and fails if device_certificate is null or never appears. toJson rejects a null
 * request and otherwise writes the one field.
 */
package com.lorvinex.server.api.webui.v1.model

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.internal.Util

class DeviceCertificateRequestJsonAdapter(
  moshi: Moshi
) : JsonAdapter<DeviceCertificateRequest>() {
  private val options: JsonReader.Options = JsonReader.Options.of("device_certificate")

  private val stringAdapter: JsonAdapter<String> = moshi.adapter(String::class.java, emptySet(),
      "deviceCertificate")

  override fun toString(): String = buildString(46) {
      append("GeneratedJsonAdapter(").append("DeviceCertificateRequest").append(')') }

  override fun fromJson(reader: JsonReader): DeviceCertificateRequest {
    var deviceCertificate: String? = null
    reader.beginObject()
    while (reader.hasNext()) {
      when (reader.selectName(options)) {
        // A JSON null here, as in {"device_certificate": null}, throws unexpectedNull, naming both
        // the Kotlin property and the JSON name.
        0 -> deviceCertificate = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull(
            "deviceCertificate", "device_certificate", reader)
        -1 -> {
          // Unknown name, skip it.
          reader.skipName()
          reader.skipValue()
        }
      }
    }
    reader.endObject()
    // This is reached only after endObject, so an input of {} fails here with missingProperty.
    return DeviceCertificateRequest(
        deviceCertificate = deviceCertificate ?: throw Util.missingProperty("deviceCertificate",
            "device_certificate", reader)
    )
  }

  override fun toJson(writer: JsonWriter, value_: DeviceCertificateRequest?) {
    if (value_ == null) {
      throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
    }
    writer.beginObject()
    writer.name("device_certificate")
    stringAdapter.toJson(writer, value_.deviceCertificate)
    writer.endObject()
  }
}
