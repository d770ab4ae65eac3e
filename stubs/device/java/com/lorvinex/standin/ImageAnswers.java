/*
 * Stand-in (not app code) for a mote's camera: it takes a picture when asked and sends it in the
 * frames the app reads. The pictures are JPEGs made at run time with Bitmap.compress (a test that
 * decodes them runs in Robolectric's NATIVE graphics mode). Register it with register(mote).
 * Old detectors (types 2, 13), requests on AM 0x84:
 *   ReqCameraPic [0E] -> AlarmMessage on AM 0x81 [18 type maj min ts32 slot16 rtc32 .. S picLen32 thumbOffset32 thumbLen16 guid8]
 *   ReqImageData [1B slot16 offset n {frame16 count16 (0: to the end)}] -> ImageData on AM 0x83
 *     [03 slot16 frame16 len data], frame k = slot bytes from k*S+offset. The slot holds a 40-byte
 *     header then the full JPEG, which is also the thumbnail (it starts at byte 40, in frame 0).
 * Texas Ranger cameras (types 10, 11, 15):
 *   CameraShoot [01 ..] on AM 0x8D -> CameraShootDone [02 1 seq32 count16 S 0]
 *   CreateRoi [01 1 seq32 pic16 req32 type ..] on AM 0x8B -> RoiData on AM 0x8C [roi seg16 len data]
 *     cut from [1 req32LE len32LE 0000] + JPEG (type 1 thumbnail, 0 full)
 *   GetRoiData [02 1 roi n {seg16 count16 (0: to the end)}] on AM 0x8B -> those segments again
 * drop holds frame/segment numbers left out of their first sending; silent answers no picture request.
 */
package com.lorvinex.standin;

import android.graphics.Bitmap;

import java.io.ByteArrayOutputStream;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;

public final class ImageAnswers {
    public static final int SLOT = 1, OLD_S = 60, ROI_S = 64, HEADER = 40;
    public final byte[] oldJpeg = jpeg(752, 480), thumbJpeg = jpeg(320, 240), fullJpeg = jpeg(640, 480);
    public final Set<Integer> drop = Collections.synchronizedSet(new HashSet<>());
    /** The requests for data the mote got: "frames a+n ..." or "roi a+n ...". */
    public final List<String> asked = new CopyOnWriteArrayList<>();
    public volatile boolean silent;
    private volatile byte[] roi = new byte[0];

    public static byte[] jpeg(int w, int h) {
        Bitmap b = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        b.eraseColor(0xFF3366AA);
        ByteArrayOutputStream o = new ByteArrayOutputStream();
        b.compress(Bitmap.CompressFormat.JPEG, 20, o);
        return o.toByteArray();
    }

    public ImageAnswers register(StandInMote mote) {
        mote.on(0x84, this::old);
        mote.on(0x8D, (m, src, am, d) -> {
            if (d[0] == 1 && !silent) m.send(src, 0x8D, new byte[]{2, 1, 0, 0, 0, 7, 0, 1, (byte) ROI_S, 0});
        });
        mote.on(0x8B, this::roi);
        return this;
    }

    private void old(StandInMote m, int src, int am, byte[] d) {
        byte[] slot = new byte[HEADER + oldJpeg.length];
        System.arraycopy(oldJpeg, 0, slot, HEADER, oldJpeg.length);
        if (d[0] == 0x0E && !silent) {
            byte[] a = new byte[42];
            a[0] = 0x18; a[2] = (byte) m.type; a[3] = 1; a[10] = SLOT; a[23] = OLD_S;
            put32(a, 24, slot.length); put32(a, 28, HEADER);
            a[32] = (byte) (oldJpeg.length >> 8); a[33] = (byte) oldJpeg.length;
            System.arraycopy(StandInCa.unhex(m.guid), 0, a, 34, 8);
            m.send(src, 0x81, a);
        } else if (d[0] == 0x1B) {
            int offset = d[3] & 0xFF;
            asked.add("frames " + spans(d, 5));
            for (int k : wanted(d, 5, (slot.length - offset + OLD_S - 1) / OLD_S)) {
                int from = k * OLD_S + offset, n = Math.min(OLD_S, slot.length - from);
                byte[] f = new byte[6 + n];
                f[0] = 3; f[2] = SLOT; f[3] = (byte) (k >> 8); f[4] = (byte) k; f[5] = (byte) n;
                System.arraycopy(slot, from, f, 6, n);
                m.send(src, 0x83, f);
            }
        }
    }

    private void roi(StandInMote m, int src, int am, byte[] d) {
        if (d[0] == 1) {
            byte[] jpeg = d[12] == 1 ? thumbJpeg : fullJpeg, s = new byte[13 + jpeg.length];
            s[0] = 1;
            for (int i = 0; i < 4; i++) s[1 + i] = d[11 - i]; // request_id, little-endian
            for (int i = 0; i < 4; i++) s[5 + i] = (byte) (s.length >> (8 * i));
            System.arraycopy(jpeg, 0, s, 13, jpeg.length);
            roi = s;
            sendRoi(m, src, wanted(new byte[0], 0, (s.length + ROI_S - 1) / ROI_S));
        } else if (d[0] == 2 && d.length >= 4) {
            asked.add("roi " + spans(d, 4));
            sendRoi(m, src, wanted(d, 4, (roi.length + ROI_S - 1) / ROI_S));
        }
    }

    private void sendRoi(StandInMote m, int src, List<Integer> segs) {
        for (int k : segs) {
            int from = k * ROI_S, n = Math.min(ROI_S, roi.length - from);
            byte[] f = new byte[4 + n];
            f[0] = 7; f[1] = (byte) (k >> 8); f[2] = (byte) k; f[3] = (byte) n;
            System.arraycopy(roi, from, f, 4, n);
            m.send(src, 0x8C, f);
        }
    }

    /** The frames the spans from index at ask for (an empty list: all), less those dropped once. */
    private List<Integer> wanted(byte[] d, int at, int total) {
        List<Integer> out = new CopyOnWriteArrayList<>();
        if (d.length <= at) for (int k = 0; k < total; k++) out.add(k);
        for (int i = at; i + 3 < d.length; i += 4) {
            int first = Frames.u16(d, i), count = Frames.u16(d, i + 2);
            for (int k = first; k < (count == 0 ? total : Math.min(total, first + count)); k++) out.add(k);
        }
        out.removeIf(drop::remove);
        return out;
    }

    private static String spans(byte[] d, int at) {
        StringBuilder sb = new StringBuilder();
        for (int i = at; i + 3 < d.length; i += 4) sb.append(Frames.u16(d, i)).append('+').append(Frames.u16(d, i + 2)).append(' ');
        return sb.toString().trim();
    }

    private static void put32(byte[] b, int at, int v) {
        for (int i = 0; i < 4; i++) b[at + i] = (byte) (v >> (24 - 8 * i));
    }
}
