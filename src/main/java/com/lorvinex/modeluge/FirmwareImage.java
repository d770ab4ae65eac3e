/*
 * Holds one firmware image: its build and version metadata plus its data spans, and turns those
 * spans into numbered Segment messages for sending. FW_IMAGE_COMPARATOR orders images by hardware,
 * type and software version, and equals and hashCode compare metadata only. Parcelable support
 * carries the whole object, including spans and any built segments, across Android component
 * boundaries. packetize reads imageFormat and spans, then replaces segments and slotCrc, so both
 * must be set before calling it; getSlotSize and slotCrc are meaningful only after that call.
 */
package com.lorvinex.modeluge;

import android.os.Parcel;
import android.os.Parcelable;

import com.lorvinex.modeluge.message.SegmentMessage;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Objects;

import timber.log.Timber;

public class FirmwareImage implements Parcelable {

    /**
     * Metadata key strings; within this class only IHEX and BASE64 are read, as the imageFormat
     * values that packetize dispatches on.
     */
    static final String TAG_TOS_IMAGE = "tos_image";
    static final String ATTRIBUTE_FORMAT = "format";
    static final String IHEX = "ihex";
    static final String BASE64 = "base64";
    static final String TAG_FROM_FILE = "file";
    static final String TAG_APP_CHANGESET_ID = "app_changeset_id";
    static final String TAG_SHARED_CHANGESET_ID = "shared_changeset_id";
    static final String TAG_TINYOS_CHANGESET_ID = "tinyos_changeset_id";
    static final String TAG_DSEC_CHANGESET_ID = "dsec_changeset_id";
    static final String TAG_REPROGRAMMING_CHANGESET_ID = "reprogramming_changeset_id";
    static final String TAG_GROUNDLIB_CHANGESET_ID = "groundlib_changeset_id";
    static final String TAG_SMARTDEC_CHANGESET_ID = "smartdec_changeset_id";
    static final String TAG_DEFINED_TOS_AM_GROUP = "defined_tos_am_group";
    static final String TAG_TMS320C6X_COMPILER_VERSION = "tms320c6x_compiler_version";
    static final String TAG_AVR_GCC_VERSION = "avr_gcc_version";
    static final String TAG_DEVICE_HARDWARE_VERSION = "device_hardware_version";
    static final String TAG_DEVICE_TYPE_IDENTIFICATOR = "device_type_identificator";
    static final String TAG_SW_MAJOR_VERSION = "sw_major_version";
    static final String TAG_SW_MINOR_VERSION = "sw_minor_version";
    static final String TAG_SW_BUGFIX_VERSION = "sw_bugfix_version";
    static final String TAG_UIDHASH = "uidhash";
    static final String TAG_HOSTNAME = "hostname";
    static final String TAG_USERNAME = "username";
    static final String TAG_APPNAME = "appname";
    static final String TAG_USERHASH = "userhash";
    static final String TAG_TIMESTAMP = "timestamp";
    static final String TAG_DELUGE_SUPPORT = "deluge_support";
    static final String TAG_PLATFORM = "platform";
    static final String TAG_CHANNEL = "rfa1_def_channel";
    static final String TAG_MODELUGE_API_VERSION = "modeluge_api_version";
    static final String TAG_MODELUGE_IMPLEMENTATION_VERSION =
            "modeluge_implementation_version";
    static final String TAG_IMAGE = "image";
    static final String TAG_CAMERA_IMAGE = "camera_image";

    /**
     * Compares hardware version, then type, then major, minor and bugfix version, for example
     * 1.2.3 against 1.3.0 returns 2 - 3 = -1 so the first sorts earlier. Channel counts only when
     * both images have one. Timestamp comes next, and listId breaks any remaining tie, so two
     * separately built images never compare as 0. A parcelled copy keeps its listId and compares
     * as 0 with its source.
     */
    public static final Comparator<FirmwareImage> FW_IMAGE_COMPARATOR =
            (left, right) -> {
                if (!left.device_hardware_version.equals(right.device_hardware_version)) {
                    return left.device_hardware_version - right.device_hardware_version;
                }
                if (!left.device_type_identificator.equals(right.device_type_identificator)) {
                    return left.device_type_identificator
                           - right.device_type_identificator;
                }

                if (!left.sw_major_version.equals(right.sw_major_version)) {
                    return left.sw_major_version - right.sw_major_version;
                }

                if (!left.sw_minor_version.equals(right.sw_minor_version)) {
                    return left.sw_minor_version - right.sw_minor_version;
                }
                if (!left.sw_bugfix_version.equals(right.sw_bugfix_version)) {
                    return left.sw_bugfix_version - right.sw_bugfix_version;
                }
                // use channel if one is present on both images
                if (left.channel != null && right.channel != null) {
                    if (!left.channel.equals(right.channel)) {
                        return left.channel - right.channel;
                    }
                }
                if (!left.timestamp.equals(right.timestamp)) {
                    return left.timestamp.compareTo(right.timestamp);
                }
                // both images are of same version and timestamp
                return left.listId - right.listId;
            };

    /**
     * Rebuilds instances through the private Parcel constructor, so read order there must match
     * write order in writeToParcel.
     */
    public static final Parcelable.Creator<FirmwareImage> CREATOR =
            new Parcelable.Creator<FirmwareImage>() {

                @Override
                public FirmwareImage createFromParcel(Parcel in) {
                    return new FirmwareImage(in);
                }

                @Override
                public FirmwareImage[] newArray(int size) {
                    return new FirmwareImage[size];
                }
            };

    /**
     * Public identity fields used by the comparator; all but channel are unboxed when parcelled
     * and must be non-null by then.
     */
    public File fromFile;
    public Integer device_hardware_version;
    public Short device_type_identificator;
    public Integer sw_major_version;
    public Integer sw_minor_version;
    public Integer sw_bugfix_version;
    /**
     * Optional: may be null, is parcelled with writeValue, and is skipped by the comparator when
     * either side lacks it.
     */
    public Integer channel;

    Long uidhash;
    String hostname;
    String username;
    String appname;
    String userhash;
    Long timestamp;
    String deluge_support;
    String platform;
    String app_changeset_id;
    String shared_changeset_id;
    String groundlib_changeset_id;
    String dsec_changeset_id;
    String reprogramming_changeset_id;
    String tinyos_changeset_id;
    String smartdec_changeset_id;
    Integer defined_tos_am_group;
    String tms320c6x_compiler_version;
    String avr_gcc_version;
    Integer modeluge_api_version;
    Integer modeluge_implementation_version;
    /**
     * Raw image data; the ihex path uses every span's addr and data, the base64 path only the
     * first span's data.
     */
    List<FirmwareImageSpan> spans;
    /**
     * Built by packetize; null until then, or when there are no spans to send.
     */
    List<Segment> segments;
    String imageFormat;
    /**
     * Running CRC over every segment buffer in order, reset to 0 at the start of each packetize
     * run.
     */
    int slotCrc;
    final int crc = 0;
    /**
     * Shared source of listId values; the constructor increments it under the class lock so
     * concurrent constructions get distinct ids.
     */
    private static volatile int listIdCounter = 0;
    final int listId;
    /**
     * Carried through the parcel unchanged; nothing in this class sets or reads it otherwise.
     */
    int firstMissing;

    public FirmwareImage() {
        // Pre-increment means the first image built gets listId 1.
        synchronized (FirmwareImage.class) {
            listId = ++listIdCounter;
        }
    }

    /**
     * Reads fields in exactly the order writeToParcel writes them; adding or moving a field in one
     * method without the other shifts every later read.
     */
    private FirmwareImage(Parcel in) {
        listId = in.readInt();
        fromFile = (File) in.readSerializable();
        app_changeset_id = in.readString();
        shared_changeset_id = in.readString();
        tinyos_changeset_id = in.readString();
        avr_gcc_version = in.readString();
        device_hardware_version = in.readInt();
        device_type_identificator = (short) in.readInt();
        sw_major_version = in.readInt();
        sw_minor_version = in.readInt();
        sw_bugfix_version = in.readInt();
        uidhash = in.readLong();
        hostname = in.readString();
        username = in.readString();
        appname = in.readString();
        userhash = in.readString();
        timestamp = in.readLong();
        deluge_support = in.readString();
        platform = in.readString();
        // readValue pairs with writeValue, so a null channel survives the round trip instead of
        // being unboxed.
        channel = (Integer) in.readValue(Integer.class.getClassLoader());

        dsec_changeset_id = in.readString();
        reprogramming_changeset_id = in.readString();
        groundlib_changeset_id = in.readString();
        smartdec_changeset_id = in.readString();
        defined_tos_am_group = (Integer) in.readValue(Integer.class.getClassLoader());
        tms320c6x_compiler_version = in.readString();
        modeluge_api_version = (Integer) in.readValue(Integer.class.getClassLoader());
        modeluge_implementation_version = (Integer) in.readValue(Integer.class.getClassLoader());
        imageFormat = in.readString();
        int nSpans = in.readInt();
        // A count of 0 leaves spans null, so an empty list that was written comes back as null.
        if (nSpans != 0) {
            spans = new ArrayList<>(nSpans);
            for (int i = 0; i < nSpans; i++) {
                FirmwareImageSpan s = in.readParcelable(
                        FirmwareImageSpan.class.getClassLoader());
                spans.add(s);
            }
        }
        // slotCrc and firstMissing sit between the two lists, matching their position in
        // writeToParcel.
        slotCrc = in.readInt();
        firstMissing = in.readInt();
        int nSegments = in.readInt();
        // As with spans, zero segments come back as null rather than as an empty list.
        if (nSegments != 0) {
            segments = new ArrayList<>(nSegments);
            for (int i = 0; i < nSegments; i++) {
                Segment s = in.readParcelable(
                        Segment.class.getClassLoader());
                segments.add(s);
            }
        }
    }

    /**
     * Compares build metadata and version fields only; fromFile, spans, segments, slotCrc and
     * listId are ignored, so two images with the same metadata but different data are equal.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;

        if (!(o instanceof FirmwareImage)) return false;

        FirmwareImage objCasted = (FirmwareImage) o;

        return
                Objects.equals(app_changeset_id, objCasted.app_changeset_id) &&
                Objects.equals(shared_changeset_id, objCasted.shared_changeset_id) &&
                Objects.equals(tinyos_changeset_id, objCasted.tinyos_changeset_id) &&
                Objects.equals(avr_gcc_version, objCasted.avr_gcc_version) &&
                device_hardware_version.equals(objCasted.device_hardware_version) &&
                device_type_identificator.equals(objCasted.device_type_identificator) &&
                sw_major_version.equals(objCasted.sw_major_version) &&
                sw_minor_version.equals(objCasted.sw_minor_version) &&
                sw_bugfix_version.equals(objCasted.sw_bugfix_version) &&
                uidhash.equals(objCasted.uidhash) &&
                hostname.equals(objCasted.hostname) &&
                username.equals(objCasted.username) &&
                appname.equals(objCasted.appname) &&
                userhash.equals(objCasted.userhash) &&
                timestamp.equals(objCasted.timestamp) &&
                deluge_support.equals(objCasted.deluge_support) &&
                platform.equals(objCasted.platform) &&
                Objects.equals(channel, objCasted.channel) &&
                Objects.equals(dsec_changeset_id, objCasted.dsec_changeset_id) &&
                Objects.equals(reprogramming_changeset_id, objCasted.reprogramming_changeset_id) &&
                Objects.equals(groundlib_changeset_id, objCasted.groundlib_changeset_id) &&
                Objects.equals(smartdec_changeset_id, objCasted.smartdec_changeset_id) &&
                Objects.equals(defined_tos_am_group, objCasted.defined_tos_am_group) &&
                Objects.equals(tms320c6x_compiler_version, objCasted.tms320c6x_compiler_version) &&
                Objects.equals(modeluge_api_version, objCasted.modeluge_api_version) &&
                Objects.equals(modeluge_implementation_version, objCasted.modeluge_implementation_version) &&
                Objects.equals(imageFormat, objCasted.imageFormat);
    }

    @Override
    public int hashCode() {
        // Uses four fields that equals also compares, so equal images always share a hash code.
        return Objects.hash(device_hardware_version, device_type_identificator, uidhash, timestamp);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int flags) {
        // listId is written first so the copy keeps the same identity for the comparator's final
        // tiebreak.
        parcel.writeInt(listId);
        parcel.writeSerializable(fromFile);
        parcel.writeString(app_changeset_id);
        parcel.writeString(shared_changeset_id);
        parcel.writeString(tinyos_changeset_id);
        parcel.writeString(avr_gcc_version);
        // writeInt unboxes these Integer, Short and Long fields, so each must be set before the
        // image is parcelled.
        parcel.writeInt(device_hardware_version);
        parcel.writeInt(device_type_identificator);
        parcel.writeInt(sw_major_version);
        parcel.writeInt(sw_minor_version);
        parcel.writeInt(sw_bugfix_version);
        parcel.writeLong(uidhash);
        parcel.writeString(hostname);
        parcel.writeString(username);
        parcel.writeString(appname);
        parcel.writeString(userhash);
        parcel.writeLong(timestamp);
        parcel.writeString(deluge_support);
        parcel.writeString(platform);
        parcel.writeValue(channel);
        parcel.writeString(dsec_changeset_id);
        parcel.writeString(reprogramming_changeset_id);
        parcel.writeString(groundlib_changeset_id);
        parcel.writeString(smartdec_changeset_id);
        parcel.writeValue(defined_tos_am_group);
        parcel.writeString(tms320c6x_compiler_version);
        parcel.writeValue(modeluge_api_version);
        parcel.writeValue(modeluge_implementation_version);
        parcel.writeString(imageFormat);
        // A null spans list is written as count 0, the same as an empty one.
        if (spans != null) {
            parcel.writeInt(spans.size());
            for (FirmwareImageSpan s : spans) {
                parcel.writeParcelable(s, 0);
            }
        } else {
            parcel.writeInt(0);
        }
        parcel.writeInt(slotCrc);
        parcel.writeInt(firstMissing);
        if (segments != null) {
            parcel.writeInt(segments.size());
            for (Segment s : segments) {
                parcel.writeParcelable(s, 0);
            }
        } else {
            parcel.writeInt(0);
        }
    }

    @Override
    public String toString() {
        // Spans are numbered from 1, one per line, after all metadata lines.
        StringBuilder spansStr = new StringBuilder();
        if (spans != null) {
            int i = 0;
            for (FirmwareImageSpan s : spans) {
                i++;
                spansStr.append("\nspan ").append(i).append(": ").append(s.toString());
            }
        }
        return "app_changeset_id: " + app_changeset_id +
               "\nshared_changeset_id: " + shared_changeset_id +
               "\ntinyos_changeset_id: " + tinyos_changeset_id +
               "\ndsec_changeset_id: " + dsec_changeset_id +
               "\nreprogramming_changeset_id: " +
               reprogramming_changeset_id + "\ngroundlib_changeset_id: " + groundlib_changeset_id +
               "\nsmartdec_changeset_id: " + smartdec_changeset_id + "\navr_gcc_version: " +
               avr_gcc_version +
               "\ndevice_hardware_version: " + device_hardware_version +
               "\ndevice_type_identificator: " +
               device_type_identificator + "\nsw_major_version: " + sw_major_version +
               "\nsw_minor_version: " + sw_minor_version +
               "\nsw_bugfix_version: " +
               sw_bugfix_version + "\nuidhash: " + uidhash + "\nhostname: " + hostname +
               "\nusername: " + username + "\nappname: " + appname + "\nuserhash: " +
               userhash +
               "\ntimestamp: " + timestamp + "\ndeluge_support: " + deluge_support +
               "\nplatform: " + platform +
               "\nrfa1_def_channel: " + channel +
               "\ndefined_tos_am_group: " + defined_tos_am_group +
               "\ntms320c6x_compiler_version: " + tms320c6x_compiler_version +
               "\nmodeluge_api_version: " + modeluge_api_version +
               "\nmodeluge_implementation_version: " + modeluge_implementation_version +
               "\n\nimage:" + spansStr.toString() + "\n";
    }

    /**
     * Bitwise CRC with the 0x1021 polynomial, reading each byte most significant bit first and
     * chaining through the crc argument so callers can feed buffers one after another. Each step
     * shifts the register left and XORs the polynomial when the bit shifted out differs from the
     * data bit, then masks to 16 bits. Starting from 0, a zero byte keeps the value at 0, because
     * no bit ever differs.
     */
    private static int crc16(byte[] data, int crc) {
        int poly = 0x1021;
        for (byte b : data) {
            for (int i = 0; i < 8; i++) {
                // Only bit (7 - i) is masked, so sign extension of negative bytes does not affect
                // the result.
                boolean bit = ((b >> (7 - i) & 1) == 1);
                boolean c15 = ((crc >> 15 & 1) == 1);
                crc <<= 1;
                if (c15 != bit) {
                    crc ^= poly;
                }
                crc &= 0xFFFF;
            }
        }
        return crc;
    }

    /**
     * Serializes every span as a 4-byte big-endian address, a 4-byte big-endian length and its
     * data, then cuts that stream into chunks of packet_size - 1 bytes, each prefixed with a zero
     * byte. Example: spans of 10 and 20 bytes give 18 + 28 = 46 bytes; with packet_size 16 the
     * chunks carry 15, 15, 15 and 1 bytes, so there are 4 buffers of 16, 16, 16 and 2 bytes.
     * packet_size must be at least 2, or the chunk size is 0 and the division below throws.
     */
    private void packetizeIHex(int source_id, int destination_id,
                               int repro_id, short am_group,
                               short slot_no, int packet_size) {

        // Cleared first so a null spans list leaves no stale segments; a non-null empty list
        // yields an empty, non-null segments list.
        segments = null;
        if (spans != null) {
            int totalSize = 0;
            for (FirmwareImageSpan s : spans) {
                totalSize += 4 + 4 + s.data.length;
            }

            ByteBuffer spanBuf = ByteBuffer.allocate(totalSize)
                                           .order(ByteOrder.BIG_ENDIAN);
            for (FirmwareImageSpan s : spans) {
                spanBuf.putInt(s.addr);
                spanBuf.putInt(s.data.length);
                spanBuf.put(s.data);
            }
            slotCrc = 0;
            // Capacity hint only; for 46 bytes and packet_size 16 it gives 46 / 15 + 1 = 4, which
            // the loop still may exceed or fall short of freely.
            int estimatedPackets = totalSize / (packet_size - 1) + 1;
            segments = new ArrayList<>(estimatedPackets);
            spanBuf.position(0);
            // seq_no counts from 0 and rises by one per buffer, giving each segment its position
            // in the slot.
            for (int totalLeft = spanBuf.remaining(), seq_no = 0;
                 totalLeft > 0;
                 totalLeft = spanBuf.remaining(), ++seq_no) {
                final int carry = totalLeft > packet_size - 1 ? packet_size - 1 : totalLeft;
                byte[] buf = new byte[carry + 1];
                buf[0] = 0; // leading padding byte
                spanBuf.get(buf, 1, carry);
                // The CRC covers the whole buffer including the padding byte, chained from the
                // previous segment's value.
                slotCrc = crc16(buf, slotCrc);

                SegmentMessage msgSegment = new SegmentMessage(source_id, destination_id,
                                                               repro_id, am_group, slot_no,
                                                               seq_no, buf);
                Segment segment = new Segment(msgSegment);
                segments.add(segment);
            }
        }
    }

    /**
     * Sends the first span's bytes as they are, with no address header or padding, in chunks of up
     * to packet_size bytes. Example: 100 bytes with packet_size 32 give buffers of 32, 32, 32 and
     * 4 bytes, seqNo 0 to 3. packet_size must be at least 1, or the division below throws.
     */
    private void packetizeBase64(int source_id, int destination_id, int repro_id,
                                short am_group, short slot_no, int packet_size) {
        Timber.i("spans: " + spans + " isEmpty : " + (spans == null || spans.isEmpty()));

        // Unlike the ihex path, an empty spans list leaves segments null here.
        segments = null;
        if (spans != null && !spans.isEmpty()) {
            int totalSize = spans.get(0).data.length;

            ByteBuffer spanBuf = ByteBuffer.wrap(spans.get(0).data)
                                           .order(ByteOrder.LITTLE_ENDIAN);
            slotCrc = 0;
            // Capacity hint: 100 / 32 + 1 = 4 for the example above.
            int estimatedPackets = totalSize / (packet_size) + 1;
            segments = new ArrayList<>(estimatedPackets);
            Timber.i("estimatedPackets: %s", estimatedPackets);
            spanBuf.position(0);
            Timber.i("estimatedPackets: " + estimatedPackets + " left: " + spanBuf.remaining());
            for (int totalLeft = spanBuf.remaining(), seqNo = 0;
                 totalLeft > 0;
                 totalLeft = spanBuf.remaining(), seqNo++) {
                final int carry = totalLeft > packet_size ? packet_size : totalLeft;
                byte[] buf = new byte[carry];
                spanBuf.get(buf, 0, carry);
                slotCrc = crc16(buf, slotCrc);

                SegmentMessage msgSegment = new SegmentMessage(source_id, destination_id,
                                                               repro_id, am_group, slot_no,
                                                               seqNo, buf);
                Segment segment = new Segment(msgSegment);
                segments.add(segment);
            }

        }
    }

    /**
     * Dispatches on imageFormat; any other value, including null, leaves segments and slotCrc as
     * they were from an earlier run.
     */
    void packetize(int source_id, int destination_id, int repro_id,
                          short am_group, short slot_no, int packet_size) {
        Timber.i("imageFormat: %s", imageFormat);
        if (IHEX.equals(imageFormat)) {
            packetizeIHex(source_id, destination_id,
                                 repro_id, am_group, slot_no, packet_size);
        } else if (BASE64.equals(imageFormat)) {
            packetizeBase64(source_id, destination_id,
                                   repro_id, am_group, slot_no, packet_size);
        }
    }

    /**
     * Sums the data length of each built segment; returns 0 when segments is null, such as before
     * packetize or when there were no spans.
     */
    int getSlotSize() {
        int theSize = 0;
        if (segments != null) {
            for (Segment segment : segments) theSize += segment.msg.segData.length;
        }
        return theSize;
    }
}
