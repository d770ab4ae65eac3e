package com.lorvinex.framer

/**
 * Transparently expose this TinyOS active message type
 */
const val TOS_SERIAL_ACTIVE_MESSAGE_ID: Byte = 0

/**
 * Serial protocol acknowledgement
 */
const val SERIAL_PROTO_ACK: Byte = 'C'.code.toByte();

/**
 * Used internally
 */
const val SERIAL_PROTO_PACKET_ACK: Byte = 'D'.code.toByte();

/**
 * Used internally
 */
const val SERIAL_PROTO_PACKET_NOACK: Byte = 'E'.code.toByte();

/**
 * COBS delimiter
 */
const val COBS_DELIM: Byte = 0;

/**
 * HDLC delimiter
 */
const val HDLC_DELIM: Byte = 0x7e;

/**
 * HDLC escape character
 */
const val HDLC_ESC: Byte = 0x7d;
