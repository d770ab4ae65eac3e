/*
 * Pairs one prepared segment message with its transfer state, and both can be carried through an
 * Android Parcel. setState raises the changed flag only when the state really changes; the flag
 * starts true and nothing here clears it.
 */
package com.lorvinex.modeluge;

import android.os.Parcel;
import android.os.Parcelable;

import com.lorvinex.modeluge.message.SegmentMessage;

public class Segment implements Parcelable {
	/**
	 * Parcelled as its ordinal, so the constant order must stay fixed for a written value to read
	 * back as the same state.
	 */
	public enum SegmentState implements Parcelable {
		UNTOUCHED, MISSING, SENDING, SENT, PRESENT;

		public final static Parcelable.Creator<SegmentState> CREATOR = new Creator<SegmentState>() {
			@Override
			public SegmentState[] newArray(final int size) {
				return new SegmentState[size]; }
			@Override
			public SegmentState createFromParcel(final Parcel source) {
				return SegmentState.values()[source.readInt()]; }
		};

		@Override
		public int describeContents() {
			return 0;
		}

		@Override
		public void writeToParcel(final Parcel dest, final int flags) {
			dest.writeInt(ordinal());
		}
	}
	public SegmentMessage msg;
	protected SegmentState state = SegmentState.UNTOUCHED;
	/**
	 * volatile so a change raised by setState is seen by other threads reading the flag.
	 */
	volatile boolean changed = true;

	/**
	 * Reads in the same order writeToParcel writes: state, changed as 1 or 0, then the message.
	 */
	private Segment(Parcel in) {
		state = in.readParcelable(SegmentState.class.getClassLoader());
		changed = in.readInt() == 1;
		msg = in.readParcelable(SegmentMessage.class.getClassLoader());
	}

	Segment(SegmentMessage msg) {
		this.msg = msg;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeParcelable(state, 0);
		dest.writeInt(changed ? 1 : 0);
		dest.writeParcelable(msg, 0);
	}

	public static final Creator<Segment> CREATOR = new Creator<Segment>() {
		@Override
		public Segment createFromParcel(Parcel source) {
			return new Segment(source);
		}

		@Override
		public Segment[] newArray(int size) {
			return new Segment[size];
		}
	};

	public void setState(SegmentState state) {
		if (this.state != state) {
			this.state = state;
			changed = true;
		}
	}
}
