/*
 * Reads and writes CertChangeBundleRequest as a JSON object with three snake_case keys. Reading
 * matches each key against a fixed options table and fills nullable locals. It builds the object
 * only after the closing brace, so a JSON null fails at once while an absent key fails at the end.
 * Writing emits the keys in a fixed order and needs a non-null value.
 */
package com.lorvinex.server.api.certprovider

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.internal.Util

class CertChangeBundleRequestJsonAdapter(
  moshi: Moshi
) : JsonAdapter<CertChangeBundleRequest>() {
  /**
   * selectName returns the index into this list, so the branches 0, 1 and 2 in fromJson depend on
   * this order.
   */
  private val options: JsonReader.Options =
      JsonReader.Options.of("target_ca", "target_ca_id", "device_node_cert")
  /**
   * One adapter serves both String fields, targetCa and deviceNodeCert.
   */
  private val stringAdapter: JsonAdapter<String> = moshi.adapter(String::class.java, emptySet(),
      "targetCa")
  private val intAdapter: JsonAdapter<Int> = moshi.adapter(Int::class.java,
      emptySet(), "targetCaId")

  override fun toString(): String = "GeneratedJsonAdapter(CertChangeBundleRequest)"

  override fun fromJson(reader: JsonReader): CertChangeBundleRequest {
    reader.beginObject()
    var targetCa: String? = null
    var targetCaId: Int? = null
    var deviceNodeCert: String? = null
    while (reader.hasNext()) {
      // A repeated key overwrites the earlier value, e.g. target_ca_id 3 then 7 yields 7.
      when (reader.selectName(options)) {
        0 -> targetCa = stringAdapter.fromJson(reader)
            ?: throw Util.unexpectedNull("targetCa", "target_ca", reader)

        1 -> targetCaId = intAdapter.fromJson(reader) ?: throw Util.unexpectedNull("targetCaId",
            "target_ca_id", reader)

        2 -> deviceNodeCert = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull(
            "deviceNodeCert", "device_node_cert", reader)

        -1 -> {
          // Unknown keys are skipped, name and value, so extra fields do not break parsing.
          reader.skipName()
          reader.skipValue()
        }
      }
    }

    reader.endObject()
    // Missing keys are checked here, after the whole object is read, in declaration order.
    return CertChangeBundleRequest(
        targetCa = targetCa ?: throw Util.missingProperty("targetCa", "target_ca", reader),
        targetCaId = targetCaId ?: throw Util.missingProperty("targetCaId", "target_ca_id",
            reader),
        deviceNodeCert = deviceNodeCert ?: throw Util.missingProperty("deviceNodeCert",
            "device_node_cert", reader)
    )
  }

  /**
   * A null value throws unless the adapter is wrapped with nullSafe().
   */
  override fun toJson(writer: JsonWriter, value: CertChangeBundleRequest?) {
    if (value == null) {
      throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
    }

    // The key order is fixed, whatever order the keys were read in.
    writer.beginObject()
    writer.name("target_ca")
    stringAdapter.toJson(writer, value.targetCa)
    writer.name("target_ca_id")
    intAdapter.toJson(writer, value.targetCaId)
    writer.name("device_node_cert")
    stringAdapter.toJson(writer, value.deviceNodeCert)
    writer.endObject()
  }
}
