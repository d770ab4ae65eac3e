package com.lorvinex.modeluge

import java.io.File

/**
 * Writes a firmware image file as a build of the device firmware ships it: the XML `ident` block
 * and the program as Intel HEX records of 16 bytes from address 0, ended by the EOF record.
 * [ident] overrides or adds ident tags (null drops one).
 */
fun firmwareFile(file: File, program: ByteArray, type: Int = 10, hw: Int = 0, version: String = "2.1.0",
                 uidhash: Long = 0x1a2b3c4d, root: String = "tos_image", ident: Map<String, String?> = emptyMap()): File {
    val (major, minor, bugfix) = version.split('.')
    val tags = linkedMapOf<String, String?>(
        "device_type_identificator" to "$type", "device_hardware_version" to "$hw",
        "sw_major_version" to major, "sw_minor_version" to minor, "sw_bugfix_version" to bugfix,
        "timestamp" to "5f3a1b2cL", "uidhash" to "${java.lang.Long.toHexString(uidhash)}L",
        "hostname" to "build-host", "username" to "builder", "appname" to "FieldApp", "userhash" to "9c1e",
        "deluge_support" to "yes", "platform" to "rfa1")
    tags.putAll(ident)
    val xml = StringBuilder("<?xml version=\"1.0\"?>\n<$root>\n <ident>\n")
    for ((k, v) in tags) if (v != null) xml.append("  <$k>$v</$k>\n")
    xml.append(" </ident>\n <image format=\"ihex\">\n")
    for (off in program.indices step 16) xml.append(ihexRecord(off, 0, program.copyOfRange(off, minOf(off + 16, program.size)))).append('\n')
    xml.append(ihexRecord(0, 1, ByteArray(0))).append("\n </image>\n</$root>\n")
    file.writeText(xml.toString())
    return file
}

/** One Intel HEX record: `:` count, address, type, data, two's-complement checksum. */
private fun ihexRecord(addr: Int, type: Int, data: ByteArray): String {
    val bytes = byteArrayOf(data.size.toByte(), (addr shr 8).toByte(), addr.toByte(), type.toByte()) + data
    val sum = bytes.sumOf { it.toInt() and 0xFF }
    return ":" + (bytes + (-sum).toByte()).joinToString("") { "%02X".format(it) }
}
