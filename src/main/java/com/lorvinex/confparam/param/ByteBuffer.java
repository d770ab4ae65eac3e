/*
 * Assembles and splits a variable-length byte value that travels in fragments. infoReceived copies
 * each incoming fragment into place and records its offset, and calcComplete then decides from the
 * offsets, fragSize and length whether the whole value has arrived. setValue works the other way,
 * recording an offset at every fragSize step so generateSetBBMessages can emit one SetBBMessage
 * per offset. toString renders the value as ASCII or hex by paramType, and only once it is
 * complete. reset clears all state so that the next first fragment allocates a new buffer.
 */
package com.lorvinex.confparam.param;

import com.lorvinex.confparam.ConfParamConst;
import com.lorvinex.confparam.message.SetBBMessage;
import com.lorvinex.util.Utility;

import java.util.ArrayList;
import java.util.List;
import java.util.SortedSet;
import java.util.TreeSet;

import timber.log.Timber;

public class ByteBuffer {
	private final int paramType;
	/**
	 * Maximum fragment size, taken from the first received fragment or, in setValue, defaulted to
	 * the whole length when unset.
	 */
	private int fragSize;

	public int length;

	/**
	 * Start offsets of received or planned fragments, kept sorted so calcComplete can check the
	 * gaps in ascending order.
	 */
	private SortedSet<Integer> offsets;
	private byte[] valueBytes; // Use byte[] instead of String to support ASCII, HEX, XML

	public ByteBuffer(int paramType) {
		this.paramType = paramType;
		this.offsets = new TreeSet<>();
	}
	
	public ByteBuffer(ByteBuffer copyFrom) {
		this.paramType = copyFrom.paramType;
		copy(copyFrom);
	}

	/**
	 * The offsets set and valueBytes are duplicated into new objects, so the copy shares no
	 * mutable state with its source.
	 */
	void copy(ByteBuffer copyFrom) {
		length = copyFrom.length;
		fragSize = copyFrom.fragSize;
		offsets = new TreeSet<>(copyFrom.offsets);

		if (copyFrom.valueBytes != null) {
			valueBytes = new byte[copyFrom.valueBytes.length];
			System.arraycopy(copyFrom.valueBytes, 0, valueBytes, 0, copyFrom.valueBytes.length);
		}
	}
	
	void reset() {
		length = 0;
		fragSize = 0;

		if (offsets != null)
			offsets.clear(); // reuse without reallocation
		else
			offsets = new TreeSet<>();

		valueBytes = null;
	}

	boolean infoReceived(int totalLength, int fragMaxSize, int offset, byte[] fragment) {
        // First fragment: allocate the buffer for the whole value
        if (valueBytes == null) {
            // fragSize and length are taken from the first fragment only; the values carried by
            // later fragments are ignored.
            this.offsets.clear();
            this.fragSize = fragMaxSize;
            this.length = totalLength;
            valueBytes = new byte[totalLength];
        }

        this.offsets.add(offset);

        // Clamp fragments that overshoot the buffer
        int effectiveLength = fragment.length;
        // Example: with a 10-byte buffer, offset 8 and a 4-byte fragment, only 2 bytes are copied;
        // an offset past the end copies nothing but is still recorded.
        if (offset + effectiveLength > valueBytes.length) {
            Timber.w("ByteBuffer infoReceived: fragment overshoots buffer (offset=%d, fragLen=%d, bufLen=%d), clamping",
                    offset, fragment.length, valueBytes.length);
            effectiveLength = Math.max(0, valueBytes.length - offset);
        }
        if (effectiveLength > 0) {
            System.arraycopy(fragment, 0, valueBytes, offset, effectiveLength);
        }

        return calcComplete();
    }

	boolean calcComplete() {
        if (this.offsets == null || this.offsets.isEmpty() || valueBytes == null) {
            return false;
        }

        // Every gap between consecutive received offsets must be covered by one fragment
        int pos = -fragSize;
        for (int offset : this.offsets) {
            if (offset - pos > fragSize) {
                return false;
            }
            pos = offset;
        }

        // The last fragment must reach the end of the value
        if (length - pos > fragSize) {
            return false;
        }

        return true;
    }
	
	protected void setValue(byte[] bytes)
	{
		this.valueBytes = bytes;
		this.length = bytes.length;

		if (this.offsets == null)
			this.offsets = new TreeSet<>();
		else
			this.offsets.clear(); // reuse without reallocation

		// A fragSize of zero or less means the whole value is one fragment; for an empty array the
		// loop then adds no offsets.
		if (fragSize <= 0 ) {
			fragSize = length;
		}

		// For example, length 20 with fragSize 8 yields offsets 0, 8 and 16.
		for (int i = 0; i < length; i += fragSize) {
			this.offsets.add(i);
		}
	}

	void setStringValue(String strVal)
	{
		setValue(Utility.asciiStrToByteArray(strVal));
	}

	byte[] getValueBytes() {
		return valueBytes;
	}

	@Override
	public String toString() {
		if (!calcComplete()) {
			return "";
		}

		if (ConfParamConst.isStringType(paramType)) {
			return Utility.asciiByteArrayToStr(valueBytes);
		} else if (ConfParamConst.isHexType(paramType)) {
			return Utility.toHexString(valueBytes);
		} else if (ConfParamConst.isXMLType(paramType)) {
			return Utility.toHexString(valueBytes); // TODO Format XML string
		}

		return "";
	}

	List<SetBBMessage> generateSetBBMessages(int src, int dst, long id)
	{
		// With no offsets, for example after an empty value, a single message with total length 0
		// and an empty fragment is produced, and its fragMax is at least 1.
		if (offsets == null  || offsets.isEmpty()) {
			List<SetBBMessage> messages = new ArrayList<>(1);
			int fragMax = fragSize > 0 ? fragSize : 1;
			messages.add(new SetBBMessage(src, dst, id, 0, fragMax,
					0, new byte[0]));
			return messages;
		}

		List<SetBBMessage> messages = new ArrayList<>(offsets.size());

		for (int off : offsets) {
			// The last fragment is shorter: with length 20 and fragSize 8, offset 16 gets 4 bytes.
			int fragLength = Math.min(fragSize, length - off);
			byte []fragment = new byte[fragLength];
			System.arraycopy(valueBytes, off, fragment, 0, fragLength);
			messages.add(new SetBBMessage(src,dst,id,length,fragSize, off, fragment));
		}

		return messages;
	}
}
