/*
 * Reads and writes DeviceListResponse with Moshi streaming calls, matching keys through a fixed
 * options table and passing values to cached list and nullable-int adapters. fromJson marks in a
 * bit mask which defaulted fields appeared, then builds the object directly or through a cached
 * defaults constructor.
 */
package com.lorvinex.server.api.webui.v3.model

import com.lorvinex.server.api.webui.v1.model.RemoteDevice
import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.Types
import com.squareup.moshi.internal.Util
import java.lang.reflect.Constructor

public class DeviceListResponseJsonAdapter(
  moshi: Moshi,
) : JsonAdapter<DeviceListResponse>() {
  /**
   * Index order here fixes the selectName cases in fromJson: 0 entries, 1 total, 2 page, 3
   * pageSize.
   */
  private val options: JsonReader.Options = JsonReader.Options.of("entries", "total", "page",
      "pageSize")

  private val listOfRemoteDeviceAdapter: JsonAdapter<List<RemoteDevice>> =
      moshi.adapter(Types.newParameterizedType(List::class.java, RemoteDevice::class.java),
      emptySet(), "entries")

  /**
   * Shared by total, page and pageSize; a JSON null becomes Kotlin null instead of an error.
   */
  private val nullableIntAdapter: JsonAdapter<Int?> = moshi.adapter(Int::class.javaObjectType,
      emptySet(), "total")

  /**
   * Lazily cached defaults constructor; volatile so other threads see it, and a race only repeats
   * the lookup.
   */
  @Volatile
  private var constructorRef: Constructor<DeviceListResponse>? = null

  public override fun toString(): String = buildString(40) {
      append("GeneratedJsonAdapter(").append("DeviceListResponse").append(')') }

  public override fun fromJson(reader: JsonReader): DeviceListResponse = reader.run {
    var entries: List<RemoteDevice>? = null
    var total: Int? = null
    var page: Int? = null
    var pageSize: Int? = null
    // All bits start set; bits 1 to 3 are cleared when total, page or pageSize appears, even as
    // JSON null, while bit 0 for entries never changes.
    var mask0 = -1
    beginObject()
    while (hasNext()) {
      when (selectName(options)) {
        0 -> entries = listOfRemoteDeviceAdapter.fromJson(this) ?: throw
            Util.unexpectedNull("entries", "entries", this)
        1 -> {
          total = nullableIntAdapter.fromJson(this)
          mask0 = mask0 and (1 shl 1).inv()
        }
        2 -> {
          page = nullableIntAdapter.fromJson(this)
          mask0 = mask0 and (1 shl 2).inv()
        }
        3 -> {
          pageSize = nullableIntAdapter.fromJson(this)
          mask0 = mask0 and (1 shl 3).inv()
        }
        -1 -> {
          // Unknown name, skip it.
          skipName()
          skipValue()
        }
      }
    }
    endObject()
    // 0xfffffff1 means bits 1 to 3 are clear, so every defaulted field was read; if only total
    // came, mask0 is 0xfffffffd and the else branch lets the constructor default page and
    // pageSize.
    if (mask0 == 0xfffffff1.toInt()) {
      // All parameters with defaults are set, invoke the constructor directly
      return@run DeviceListResponse(
        entries = entries ?: throw Util.missingProperty("entries", "entries",  this),
        total = total,
        page = page,
        pageSize = pageSize
      )
    } else {
      // Reflectively invoke the synthetic defaults constructor
      @Suppress("UNCHECKED_CAST")
      val localConstructor = this@DeviceListResponseJsonAdapter.constructorRef ?:
          DeviceListResponse::class.java.getDeclaredConstructor(List::class.java,
          Int::class.javaObjectType, Int::class.javaObjectType, Int::class.javaObjectType,
          Int::class.javaPrimitiveType, Util.DEFAULT_CONSTRUCTOR_MARKER).also {
              this@DeviceListResponseJsonAdapter.constructorRef = it }
      // The mask and the null marker fill the synthetic constructor's extra parameters; set bits
      // select declared defaults.
      localConstructor.newInstance(
          entries ?: throw Util.missingProperty("entries", "entries",  this),
          total,
          page,
          pageSize,
          mask0,
          null
      )
    }
  }

  @Suppress("NOTHING_TO_INLINE")
  public override fun toJson(writer: JsonWriter, value_: DeviceListResponse?) {
    if (value_ == null) {
      throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
    }

    value_.run { writer.run {
      beginObject()
      name("entries")
      listOfRemoteDeviceAdapter.toJson(writer, entries)
      name("total")
      nullableIntAdapter.toJson(writer, total)
      name("page")
      nullableIntAdapter.toJson(writer, page)
      name("pageSize")
      nullableIntAdapter.toJson(writer, pageSize)
      endObject()
    } }
  }
}
