/*
 * Frames ActiveMessage packets for a serial link in HDLC style: each frame is bounded by 0x7e flag
 * bytes, uses 0x7d escaping and ends with a CRC-16 stored low byte first. Two readers, one on an
 * InputStream and one on a BlockingQueue of bytes, unescape into inMsg, check the CRC and pass the
 * parsed fields to an IActiveMessageFactory or the ActiveMessage constructor. Two writers build
 * the same frame in tempMsg, escape it into outMsg and send it to a stream or a USB serial port.
 * The static buffers and seqNo are shared by every call, so reads, and likewise writes, must not
 * overlap.
 */
package com.lorvinex.message;

import android.util.Log;

import com.hoho.android.usbserial.driver.UsbSerialPort;
import com.lorvinex.util.Utility;

import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Arrays;
import java.util.concurrent.BlockingQueue;

public class ActiveMessageIO {

    private static final int HDLC_FLAG_BYTE = 0x7e;
    private static final int HDLC_CTLESC_BYTE = 0x7d;
    private static final int MAX_MESSAGE_LENGTH = 256;
    private static final int SERIAL_PROTO_ACK = 67;
    private static final int SERIAL_PROTO_PACKET_ACK = 68;
    private static final int STT_UNICAST_AMID = 115;
    /**
     * Receive buffer for the unescaped bytes after the opening flag; its 256 bytes cap the frame
     * size, and both readers reuse it.
     */
    private static final byte[] inMsg = new byte[MAX_MESSAGE_LENGTH];
    /**
     * Unescaped outgoing frame, opening flag at index 0, which the writers fill before escaping.
     */
    private static final byte[] tempMsg = new byte[MAX_MESSAGE_LENGTH];
    /**
     * Escaped outgoing frame; escaping can turn one byte into two, so a payload that nearly fills
     * tempMsg can run past this 256-byte array and throw ArrayIndexOutOfBoundsException.
     */
    private static final byte[] outMsg = new byte[MAX_MESSAGE_LENGTH];
    /**
     * Incremented before each write and sent as seqNo % 256, so the first frame carries 1 and the
     * 256th carries 0.
     */
    protected static int seqNo = 0;

    /**
     * Blocks until a complete frame is read. Throws EOFException when the stream ends with fewer
     * than 11 unescaped bytes buffered, and ClassNotFoundException for a CRC mismatch, a too-short
     * STT unicast frame or an unexpected short frame. If the stream ends with 11 or more bytes
     * buffered, they are decoded as a frame without a closing flag.
     */
    static ActiveMessage readFromStream(InputStream inStream, IActiveMessageFactory messageFactory) throws IOException, ClassNotFoundException {
        int c;

        // Each pass of the outer loop starts a fresh frame; it repeats only after an overlong
        // frame is dropped.
        while (true) {
            boolean start = false;
            int inPos = 0;
            boolean ctl_esc = false;

            while (true) {
                c = inStream.read();

                // Every byte before the first flag is skipped, so noise ahead of a frame is
                // ignored.
                if (c != -1 && !start) {
                    if (c == HDLC_FLAG_BYTE) {
                        start = true;
                    }
                } else {
                    if (c == -1 || c == HDLC_FLAG_BYTE) {
                        // End of stream before any flag also lands here with inPos 0 and so throws
                        // EOFException.
                        if (c == -1 && inPos < 11) {
                            throw new EOFException();
                        }
                        if (c != -1 && inPos < 11) { // min header
                            // Two flags in a row (inPos 0) leave the state unchanged, so the
                            // second flag simply opens the frame. A 4- or 5-byte body starting
                            // with 67, the SERIAL_PROTO_ACK value, is dropped and the search
                            // restarts; any other short body is rejected.
                            if (inPos > 0) { //when 2 flags follow
                                if ((inPos == 4 || inPos == 5) && inMsg[0] == 67) {
                                    start = false;
                                    inPos = 0;
                                    ctl_esc = false;
                                } else {
                                    Log.i("activemessage", "freaky message: " + Utility.toHexStringWithSpaces(inMsg, inPos));
                                    throw new ClassNotFoundException();
                                }
                            }
                        } else {
                            // closing flag of a full frame, or end of stream
                            int msgCrc = (inMsg[inPos - 1] & 0xff) << 8 | inMsg[inPos - 2] & 0xff;
                            // The last two bytes hold the CRC, low byte first, computed over
                            // everything before them; with inPos 14 the CRC covers bytes 0..11 and
                            // is read from bytes 12 (low) and 13 (high).
                            int calculatedCrc = calculateCrc(inMsg, 0, inPos - 2);
                            if (msgCrc != calculatedCrc) {
                                Log.i("activemessage", "message crc: " + msgCrc + "; calculated crc: " + calculatedCrc);
                                throw new ClassNotFoundException();
                            }

                            // Fields come from fixed positions, big-endian: type from bytes 2–3,
                            // dst from 4–5, amId from byte 7 and group from byte 8. The payload
                            // starts at byte 9, so 9 header bytes plus 2 CRC bytes give the 11
                            // subtracted below.
                            int type = ((inMsg[2] & 0xff) << 8) | (inMsg[3] & 0xff);
                            int dst = ((inMsg[4] & 0xff) << 8) | (inMsg[5] & 0xff);
                            int amId = (inMsg[7] & 0xff);
                            int group = (inMsg[8] & 0xff);
                            byte[] data;

                            // When byte 8 is 115, six more header bytes follow: group is replaced
                            // by byte 9 and the payload starts at byte 15, so a 20-byte frame
                            // yields 3 payload bytes.
                            if (STT_UNICAST_AMID == group) {
                                if (inPos < 11 + 6) {
                                    throw new ClassNotFoundException();
                                }
                                group = (inMsg[9] & 0xff);
                                data = new byte[inPos - 11 - 6]; // frame header and CRC plus the 6-byte STT unicast header
                                if (data.length >= 0) System.arraycopy(inMsg, 9 + 6, data, 0, data.length);
                            } else {
                                data = new byte[inPos - 11];
                                if (data.length >= 0) System.arraycopy(inMsg, 9, data, 0, data.length);
                            }
                            // amId goes into the factory's src position; without a factory a plain
                            // ActiveMessage is built with the same argument order.
                            if (messageFactory != null)
                                return messageFactory.getMessage(dst, type, amId, group, data);
                            else
                                return new ActiveMessage(dst, type, amId, group, data);
                        }
                    } else {
                        // An overlong frame is logged and dropped by breaking out to the outer
                        // loop, which resets the state; the rest of that frame up to its closing
                        // flag is skipped, and that flag then opens the next frame.
                        if (inPos >= inMsg.length) {
                            Log.e("activemessage", "msg too long: " + Utility.toHexStringWithSpaces(inMsg, inPos));
                            break;
                        }
                        // An escaped byte is restored by XOR with 0x20; 0x7d 0x5e becomes 0x7e and
                        // 0x7d 0x5d becomes 0x7d.
                        if (ctl_esc) {
                            inMsg[inPos] = (byte) (c ^ 32);
                            inPos++;
                            ctl_esc = false;
                        } else {
                            // The escape byte itself is not stored; it only marks the byte after
                            // it.
                            if (c == HDLC_CTLESC_BYTE) {
                                ctl_esc = true;
                            } else {
                                inMsg[inPos] = (byte) (c & 0xff);
                                inPos++;
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Decodes exactly as readFromStream, but bytes come from a blocking take, so there is no
     * end-of-input case and the call waits until a full frame arrives; acks and frames are also
     * logged at verbose level.
     */
    static ActiveMessage readFromQueue(BlockingQueue<Byte> inQueue, IActiveMessageFactory messageFactory) throws IOException, ClassNotFoundException {
        while (true) {
            byte b;
            boolean start = false;
            int inPos = 0;
            boolean ctl_esc = false;

            while (true) {
                try {
                    // An interrupt during take is logged and the wait resumes without resetting
                    // the frame state; take clears the interrupt status when it throws, so the
                    // caller does not see it.
                    b = inQueue.take();
                } catch (InterruptedException e) {
                    Log.d("ActiveMessageIO", String.valueOf(e));
                    continue;
                }
                // Byte values compare directly with the flag and escape constants because both are
                // below 0x80 and stay positive as bytes.
                if (!start) {
                    if (b == HDLC_FLAG_BYTE) {
                        start = true;
                    }
                } else {
                    if (b == HDLC_FLAG_BYTE) {
                        if (inPos < 11) { // min header
                            if (inPos > 0) { //when 2 flags follow

                                if ((inPos == 4 || inPos == 5) && inMsg[0] == 67) {
                                    Log.v("activemessage", "ack message: " + Utility.toHexString(inMsg, inPos));
                                    start = false;
                                    inPos = 0;
                                    ctl_esc = false;
                                } else {
                                    Log.i("activemessage", "freaky message: " + Utility.toHexStringWithSpaces(inMsg, inPos));
                                    throw new ClassNotFoundException();
                                }
                            }
                        } else {
                            Log.v("activemessage", "message: " + Utility.toHexString(inMsg, inPos));
                            int msgCrc = (inMsg[inPos - 1] & 0xff) << 8 | inMsg[inPos - 2] & 0xff;
                            int calculatedCrc = calculateCrc(inMsg, 0, inPos - 2);
                            if (msgCrc != calculatedCrc) {
                                Log.w("activemessage", String.format("message crc: %04X; calculated crc: %04X; message: %s",
                                        msgCrc, calculatedCrc, Utility.toHexString(inMsg, inPos)));
                                throw new ClassNotFoundException();
                            }

                            int type = ((inMsg[2] & 0xff) << 8) | (inMsg[3] & 0xff);
                            int dst = ((inMsg[4] & 0xff) << 8) | (inMsg[5] & 0xff);
                            int amId = (inMsg[7] & 0xff);
                            int group = (inMsg[8] & 0xff);
                            byte[] data;

                            if (STT_UNICAST_AMID == group) {
                                if (inPos < 11 + 6) {
                                    throw new ClassNotFoundException();
                                }
                                group = (inMsg[9] & 0xff);
                                data = new byte[inPos - 11 - 6]; // frame header and CRC plus the 6-byte STT unicast header
                                if (data.length >= 0) System.arraycopy(inMsg, 9 + 6, data, 0, data.length);
                            } else {
                                data = new byte[inPos - 11];
                                if (data.length >= 0) System.arraycopy(inMsg, 9, data, 0, data.length);
                            }
                            if (messageFactory != null)
                                return messageFactory.getMessage(dst, type, amId, group, data);
                            else
                                return new ActiveMessage(dst, type, amId, group, data);

                        }
                    } else {
                        if (inPos >= inMsg.length) {
                            Log.e("activemessage", "msg too long: " + Utility.toHexString(inMsg, inPos));
                            break;
                        }
                        if (ctl_esc) {
                            inMsg[inPos] = (byte) (b ^ 32);
                            inPos++;
                            ctl_esc = false;
                        } else {
                            if (b == HDLC_CTLESC_BYTE) {
                                ctl_esc = true;
                            } else {
                                inMsg[inPos] = (byte) (b & 0xff);
                                inPos++;
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Calls packData before reading any fields, then builds and escapes one frame and sends it
     * with a single write.
     */
    static void writeToStream(OutputStream outStream, ActiveMessage activeMessage) throws IOException {
        activeMessage.packData();

        seqNo++;
        tempMsg[0] = HDLC_FLAG_BYTE;
        // Every outgoing frame carries protocol byte 68 (SERIAL_PROTO_PACKET_ACK) and a 0 in byte
        // 3; dst and src follow big-endian.
        tempMsg[1] = SERIAL_PROTO_PACKET_ACK;
        tempMsg[2] = (byte) (seqNo % 256);
        tempMsg[3] = 0;
        tempMsg[4] = (byte) ((activeMessage.dst >> 8) & 0xff);
        tempMsg[5] = (byte) ((activeMessage.dst) & 0xff);
        tempMsg[6] = (byte) ((activeMessage.src >> 8) & 0xff);
        tempMsg[7] = (byte) ((activeMessage.src) & 0xff);
        int pos = 0;
        // Plain layout: payload length at byte 8, group at 9 and the low byte of type at 10,
        // payload from 11.
        if (!activeMessage.addSTTUnicastHeader) {
            tempMsg[8] = (byte) (activeMessage.data.length & 0xff);
            tempMsg[9] = (byte) activeMessage.group;
            tempMsg[10] = (byte) (activeMessage.type & 0xff);

            pos = 11;
            for (byte b : activeMessage.data) {
                tempMsg[pos++] = b;
            }

            // The CRC covers byte 1 through the payload end, leaving out the opening flag, and is
            // stored low byte first; a 3-byte payload is checked over bytes 1..13, the CRC lands
            // in bytes 14 and 15, and pos ends at 16.
            int calculatedCrc = calculateCrc(tempMsg, 1, activeMessage.data.length + 11);
            tempMsg[pos++] = (byte) (calculatedCrc & 0xff);
            tempMsg[pos++] = (byte) ((calculatedCrc >> 8) & 0xff);
        } else {
            // STT unicast layout: the length counts the 6 extra header bytes, byte 10 is 115, and
            // type, src, dst and group are repeated in bytes 11–16 before the payload at 17.
            tempMsg[8] = (byte) ((activeMessage.data.length + 6) & 0xff);
            tempMsg[9] = (byte) activeMessage.group;
            tempMsg[10] = STT_UNICAST_AMID;
            tempMsg[11] = (byte) (activeMessage.type & 0xff);
            tempMsg[12] = (byte) ((activeMessage.src >> 8) & 0xff);
            tempMsg[13] = (byte) ((activeMessage.src) & 0xff);
            tempMsg[14] = (byte) ((activeMessage.dst >> 8) & 0xff);
            tempMsg[15] = (byte) ((activeMessage.dst) & 0xff);
            tempMsg[16] = (byte) activeMessage.group; //group, same as for AM header

            pos = 17;
            for (byte b : activeMessage.data) {
                tempMsg[pos++] = b;
            }

            int calculatedCrc = calculateCrc(tempMsg, 1, activeMessage.data.length + 17);
            tempMsg[pos++] = (byte) (calculatedCrc & 0xff);
            tempMsg[pos++] = (byte) ((calculatedCrc >> 8) & 0xff);
        }

        tempMsg[pos] = HDLC_FLAG_BYTE;

        int outPos = 0;
        outMsg[outPos++] = HDLC_FLAG_BYTE;

        // Bytes 1..pos-1 are escaped: 0x7e and 0x7d each become 0x7d followed by the byte XOR
        // 0x20, so neither value appears inside the frame where it could be taken for a flag.
        for (int i = 1; i < pos; i++) {
            byte b = tempMsg[i];
            if (b == HDLC_FLAG_BYTE || b == HDLC_CTLESC_BYTE) {
                outMsg[outPos++] = HDLC_CTLESC_BYTE;
                outMsg[outPos++] = (byte) (b ^ 0x20);
            } else {
                outMsg[outPos++] = b;
            }
        }

        // The closing flag is added here, so the bytes sent are flag, escaped body, flag.
        outMsg[outPos++] = HDLC_FLAG_BYTE;
        outStream.write(outMsg, 0, outPos);
    }

    /**
     * Builds the same frame as writeToStream, then copies it into an array of exact length, which
     * is what gets written to the port.
     */
    static void writeToUsbSerialPort(UsbSerialPort usbSerialPort, ActiveMessage activeMessage) throws IOException { //!!! COPY OF ABOVE
        activeMessage.packData();

        seqNo++;
        tempMsg[0] = HDLC_FLAG_BYTE;
        tempMsg[1] = SERIAL_PROTO_PACKET_ACK;
        tempMsg[2] = (byte) (seqNo % 256);
        tempMsg[3] = 0;
        tempMsg[4] = (byte) ((activeMessage.dst >> 8) & 0xff);
        tempMsg[5] = (byte) ((activeMessage.dst) & 0xff);
        tempMsg[6] = (byte) ((activeMessage.src >> 8) & 0xff);
        tempMsg[7] = (byte) ((activeMessage.src) & 0xff);
        int pos = 0;
        if (!activeMessage.addSTTUnicastHeader) {
            tempMsg[8] = (byte) (activeMessage.data.length & 0xff);
            tempMsg[9] = (byte) activeMessage.group;
            tempMsg[10] = (byte) (activeMessage.type & 0xff);

            pos = 11;
            for (byte b : activeMessage.data) {
                tempMsg[pos++] = b;
            }

            int calculatedCrc = calculateCrc(tempMsg, 1, activeMessage.data.length + 11);
            tempMsg[pos++] = (byte) (calculatedCrc & 0xff);
            tempMsg[pos++] = (byte) ((calculatedCrc >> 8) & 0xff);
        } else {
            tempMsg[8] = (byte) ((activeMessage.data.length + 6) & 0xff);
            tempMsg[9] = (byte) activeMessage.group;
            tempMsg[10] = STT_UNICAST_AMID;
            tempMsg[11] = (byte) (activeMessage.type & 0xff);
            tempMsg[12] = (byte) ((activeMessage.src >> 8) & 0xff);
            tempMsg[13] = (byte) ((activeMessage.src) & 0xff);
            tempMsg[14] = (byte) ((activeMessage.dst >> 8) & 0xff);
            tempMsg[15] = (byte) ((activeMessage.dst) & 0xff);
            tempMsg[16] = (byte) activeMessage.group; //group, same as for AM header

            pos = 17;
            for (byte b : activeMessage.data) {
                tempMsg[pos++] = b;
            }

            int calculatedCrc = calculateCrc(tempMsg, 1, activeMessage.data.length + 17);
            tempMsg[pos++] = (byte) (calculatedCrc & 0xff);
            tempMsg[pos++] = (byte) ((calculatedCrc >> 8) & 0xff);
        }

        tempMsg[pos] = HDLC_FLAG_BYTE;

        int outPos = 0;
        outMsg[outPos++] = HDLC_FLAG_BYTE;

        for (int i = 1; i < pos; i++) {
            byte b = tempMsg[i];
            if (b == HDLC_FLAG_BYTE || b == HDLC_CTLESC_BYTE) {
                outMsg[outPos++] = HDLC_CTLESC_BYTE;
                outMsg[outPos++] = (byte) (b ^ 0x20);
            } else {
                outMsg[outPos++] = b;
            }
        }

        outMsg[outPos++] = HDLC_FLAG_BYTE;
        byte[] shortMessage = Arrays.copyOf(outMsg, outPos);
        // A null or closed port is reported as an IOException instead of being written to.
        if (usbSerialPort == null || !usbSerialPort.isOpen()) {
            throw new IOException("Serial port not open");
        }
        // The write is given 2000 ms to complete.
        usbSerialPort.write(shortMessage, 2000); // USB_SERIAL_PORT_WRITE_TIMEOUT_MILLIS
    }

    // CRC-16/CCITT over data[offset, end)
    private static int calculateCrc(byte[] data, int offset, int end) {
        // Starts from 0 and feeds each byte in most significant bit first with polynomial 0x1021;
        // an empty range returns 0.
        int crc = 0;
        int i;

        for (; offset < end; offset++) {
            // A negative byte sign-extends here, but bit 15 is tested before the first shift and
            // the 0xffff mask then clears the high bits, so the result equals that for the
            // unsigned byte.
            crc = crc ^ (data[offset] << 8);
            for (i = 0; i < 8; i++) {
                if ((crc & 0x8000) == 0x8000) {
                    crc = crc << 1 ^ 0x1021;
                } else {
                    crc = crc << 1;
                }
                crc = crc & 0xffff;
            }
        }
        return crc;
    }

}
