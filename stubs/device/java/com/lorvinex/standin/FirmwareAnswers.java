/*
 * Stand-in (not app code) for a mote's firmware upgrade service on AM 0x88 (the mote) or 0x9F
 * (its camera module), with one flash slot per AM. Register it on a mote with register(mote).
 *   GetInfo [AD] -> Info [AE api impl16 blApi blImpl progError timestamp32 uidhash32 type hw16
 *       group bootCount major minor] of the image the mote runs
 *   GetSlotInfo [AA slot] -> SlotInfo [AC slot maxSeg empty impl16 size32 type hw16 timestamp32
 *       uidhash32 slotCrc16 crc16] of the slot
 *   InitSlot [AB slot 0 impl16 size32 type hw16 timestamp32 uidhash32 slotCrc16 crc16] -> clears the
 *       slot and takes these fields; Ack [FC AB], then Success [FD AB 0 line16]
 *   Segment [A5 group slot segNo16 len data] -> stored, no answer
 *   ReqMissingSegList [A3 slot16] -> MissingSegmentsList [A4 slot n {segNo16 count16}xn], the runs of
 *       segments not stored yet of ceil(size / maxSeg)
 *   Reprogram [A6 slot16] -> Ack [FC A6]; then, when every segment is in and their CRC-16/XMODEM
 *       (chained over the segments in order) is the slot's, the mote boots the slot's image: Info
 *       reports its timestamp and uidhash, the version its program starts with (the slot holds
 *       [addr32 len32 program] behind one pad byte per segment; the program's bytes 0 and 1 are its
 *       major and minor version), a boot count one higher, and the mote forgets its session keys,
 *       so the phone must exchange keys again. Otherwise Info reports programming error 1.
 * Faults for error paths: segment numbers in lose are dropped once each as if lost on the way;
 * errorTo (a request header) is answered with Error [FE header errorCode line16] instead; requests
 * with a header in silent get no answer (a mote that does not hear them).
 */
package com.lorvinex.standin;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

public final class FirmwareAnswers {
    public final int am;
    /** The image the mote runs, as Info tells it. */
    public volatile int type, hw, major, minor, bootCount = 1, programmingError;
    public volatile long timestamp, uidhash;
    public final int impl = 2, maxSegment;

    /** The slot: InitSlot's fields and the segments received. */
    public volatile boolean slotEmpty = true;
    public volatile long slotSize, slotTimestamp, slotUidhash;
    public volatile int slotType, slotHw, slotCrc;
    public final Map<Integer, byte[]> segments = new TreeMap<>();

    public final Set<Integer> lose = ConcurrentHashMap.newKeySet();
    public volatile int errorTo = -1, errorCode;
    public final Set<Integer> silent = ConcurrentHashMap.newKeySet();
    /** Segments received, counting each re-sent one again; Reprogram requests. */
    public final AtomicInteger segmentsReceived = new AtomicInteger(), reprograms = new AtomicInteger();

    public FirmwareAnswers(int am, int type, int hw, int major, int minor, long timestamp, long uidhash, int maxSegment) {
        this.am = am; this.type = type; this.hw = hw; this.major = major; this.minor = minor;
        this.timestamp = timestamp; this.uidhash = uidhash; this.maxSegment = maxSegment;
    }

    public FirmwareAnswers register(StandInMote mote) {
        mote.on(am, (m, src, a, d) -> answer(m, src, d));
        return this;
    }

    private synchronized void answer(StandInMote m, int src, byte[] d) {
        ByteBuffer in = ByteBuffer.wrap(d);
        int header = in.get() & 0xFF;
        if (silent.contains(header)) return;
        if (header == errorTo) {
            m.send(src, am, new byte[] {(byte) 0xFE, (byte) header, (byte) errorCode, 0, 42});
            return;
        }
        switch (header) {
            case 0xAD:
                m.send(src, am, ByteBuffer.allocate(22).put((byte) 0xAE).put((byte) 1).putShort((short) impl)
                        .put((byte) 1).put((byte) 1).put((byte) programmingError).putInt((int) timestamp).putInt((int) uidhash)
                        .put((byte) type).putShort((short) hw).put((byte) 0).put((byte) bootCount)
                        .put((byte) major).put((byte) minor).array());
                break;
            case 0xAA:
                m.send(src, am, ByteBuffer.allocate(25).put((byte) 0xAC).put(in.get()).put((byte) maxSegment)
                        .put((byte) (slotEmpty ? 1 : 0)).putShort((short) impl).putInt((int) slotSize).put((byte) slotType)
                        .putShort((short) slotHw).putInt((int) slotTimestamp).putInt((int) slotUidhash)
                        .putShort((short) slotCrc).putShort((short) 0).array());
                break;
            case 0xAB: {
                in.get(); in.get(); in.getShort();
                slotSize = in.getInt() & 0xFFFFFFFFL;
                slotType = in.get() & 0xFF;
                slotHw = in.getShort() & 0xFFFF;
                slotTimestamp = in.getInt() & 0xFFFFFFFFL;
                slotUidhash = in.getInt() & 0xFFFFFFFFL;
                slotCrc = in.getShort() & 0xFFFF;
                segments.clear();
                slotEmpty = false;
                m.send(src, am, new byte[] {(byte) 0xFC, (byte) 0xAB});
                m.send(src, am, new byte[] {(byte) 0xFD, (byte) 0xAB, 0, 0, 1});
                break;
            }
            case 0xA5: {
                in.get(); in.get();
                int no = in.getShort() & 0xFFFF, len = in.get() & 0xFF;
                segmentsReceived.incrementAndGet();
                if (lose.remove(no)) return;
                byte[] seg = new byte[len];
                in.get(seg);
                segments.put(no, seg);
                break;
            }
            case 0xA3: {
                int slot = in.getShort(), n = count();
                ByteArrayOutputStream runs = new ByteArrayOutputStream();
                int spans = 0;
                for (int i = 0; i < n; ) {
                    if (segments.containsKey(i)) { i++; continue; }
                    int start = i;
                    while (i < n && !segments.containsKey(i)) i++;
                    runs.writeBytes(ByteBuffer.allocate(4).putShort((short) start).putShort((short) (i - start)).array());
                    spans++;
                }
                m.send(src, am, ByteBuffer.allocate(3 + runs.size()).put((byte) 0xA4).put((byte) slot)
                        .put((byte) spans).put(runs.toByteArray()).array());
                break;
            }
            case 0xA6: {
                reprograms.incrementAndGet();
                m.send(src, am, new byte[] {(byte) 0xFC, (byte) 0xA6});
                if (segments.size() == count() && crc() == slotCrc) {
                    byte[] stream = slotData();
                    timestamp = slotTimestamp; uidhash = slotUidhash; type = slotType;
                    major = stream[8] & 0xFF; minor = stream[9] & 0xFF;
                    programmingError = 0;
                } else {
                    programmingError = 1;
                }
                bootCount++;
                m.connector().post(m::restart); // after the Ack has gone out
                break;
            }
        }
    }

    private int count() {
        return (int) ((slotSize + maxSegment - 1) / maxSegment);
    }

    private int crc() {
        int crc = 0;
        for (byte[] seg : segments.values())
            for (byte b : seg) {
                crc ^= (b & 0xFF) << 8;
                for (int i = 0; i < 8; i++) crc = (crc & 0x8000) != 0 ? (crc << 1) ^ 0x1021 : crc << 1;
                crc &= 0xFFFF;
            }
        return crc;
    }

    /** The slot's bytes without the pad byte each segment starts with. */
    private byte[] slotData() {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (byte[] seg : segments.values()) out.write(seg, 1, seg.length - 1);
        return out.toByteArray();
    }
}
