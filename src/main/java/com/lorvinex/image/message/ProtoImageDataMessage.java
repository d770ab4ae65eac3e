/*
 * Abstract ActiveMessage base for image data messages, whose package-private constructors only
 * forward to the superclass. Its nested ImageDataSpan holds a segment number and count, which span
 * lists encode as two unsigned shorts.
 */
package com.lorvinex.image.message;

import android.os.Parcel;

import com.lorvinex.message.ActiveMessage;

public abstract class ProtoImageDataMessage extends ActiveMessage {
    ProtoImageDataMessage(int src, int dst, int group, int type, byte[] data) {
        super(src, dst, group, type, data);
    }

    ProtoImageDataMessage(Parcel in) {
        super(in);
    }

    ProtoImageDataMessage() {
    }

    public static class ImageDataSpan {
        /**
         * The size of one span on the wire: two 2-byte values.
         */
        public static final int IMAGE_DATA_SPAN_SIZE = 4;

        public int segment_number;

        public int segment_count;

        public ImageDataSpan(int segment_number, int segment_count) {
            this.segment_number = segment_number;
            this.segment_count = segment_count;
        }
    }
}
