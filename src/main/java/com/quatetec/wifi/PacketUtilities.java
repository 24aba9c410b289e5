/*
 * Holds one frame in progress at a time. Each setPacket call files a datagram's payload by its
 * index. A datagram carrying another frame number discards the partial frame and starts afresh.
 */
package com.quatetec.wifi;

/**
 * Puts the camera's frames back together from its UDP datagrams. Each datagram is a 3-byte header
 * (frame number, datagram index within the frame, 1 on the frame's last datagram) followed by the
 * next piece of the frame. Datagrams of a frame may come in any order; when a datagram of another
 * frame comes before the frame is whole, the frame is dropped and the index of its first missing
 * datagram is returned as a one-byte array (only when setType(true), else it is dropped silently).
 */
public class PacketUtilities {

	public static final int HEADER = 3;

	private boolean type = false;
	private int frame = -1;
	/**
	 * Indexed by datagram index; 256 slots cover every one-byte index.
	 */
	private byte[][] parts = new byte[256][];
	private int count = 0;
	private int last = -1;

	public void setType(boolean b) {
		type = b;
	}

	/**
	 * Returns the whole frame when its last missing datagram has come, the lost datagram's index
	 * when a frame was dropped, or null.
	 */
	public byte[] setPacket(byte[] data, int length) {
		if (length < HEADER)
			return null;
		// Masking makes the bytes unsigned, so index 0xF0 is 240, not -16.
		int f = data[0] & 0xFF;
		int index = data[1] & 0xFF;
		byte[] lost = null;
		if (f != frame) {
			if (count > 0) {
				int i = 0;
				// Finds the lowest missing index: with parts 0, 1 and 3 held, i stops at 2.
				while (parts[i] != null)
					i++;
				lost = new byte[] { (byte) i };
			}
			frame = f;
			parts = new byte[256][];
			count = 0;
			last = -1;
		}
		// A repeated datagram is ignored and not counted twice.
		if (parts[index] == null) {
			parts[index] = new byte[length - HEADER];
			System.arraycopy(data, HEADER, parts[index], 0, length - HEADER);
			count++;
		}
		if (data[2] == 1)
			last = index;
		// Example: indices 0, 2 (with the last flag) and 1 arrive in that order. After 1 arrives,
		// count is 3, equal to last 2 plus 1, and the frame is joined.
		if (last != -1 && count == last + 1) {
			int size = 0;
			for (int i = 0; i <= last; i++)
				size += parts[i].length;
			byte[] whole = new byte[size];
			size = 0;
			for (int i = 0; i <= last; i++) {
				System.arraycopy(parts[i], 0, whole, size, parts[i].length);
				size += parts[i].length;
			}
			// Reset so that a frame already returned is not reported as lost when the next frame
			// starts.
			count = 0;
			return whole;
		}
		return type ? lost : null;
	}
}
