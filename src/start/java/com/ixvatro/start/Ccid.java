// Stand-in CCID reader firmware (device, for the start and the tests): answers the CCID bulk
// messages PC_to_RDR_IccPowerOn / XfrBlock / IccPowerOff / GetSlotStatus for slot 0 with
// RDR_to_PC_DataBlock / SlotStatus messages, from the card laid on the reader.
package com.ixvatro.start;

import java.io.ByteArrayOutputStream;
import java.util.Arrays;

final class Ccid {

	static final int ICC_POWER_ON = 0x62, ICC_POWER_OFF = 0x63, GET_SLOT_STATUS = 0x65, XFR_BLOCK = 0x6F;
	static final int DATA_BLOCK = 0x80, SLOT_STATUS = 0x81;
	/** bStatus: bits 7-6 command status (0 ok, 1 failed), bits 1-0 card (0 active, 1 inactive, 2 absent). */
	private static final int FAILED = 0x40;
	/** bError values of a failed command. */
	private static final int CMD_NOT_SUPPORTED = 0x00, BAD_LENGTH = 0x01, BAD_SLOT = 0x05, ICC_MUTE = 0xFE;

	private Ccid() {}

	static String hex(byte[] b) {
		StringBuilder sb = new StringBuilder();
		for (byte x : b) sb.append(String.format("%02X", x & 0xFF));
		return sb.toString();
	}

	/** The answer of the reader to one PC_to_RDR message, or null when it is too short to read. */
	static byte[] answer(byte[] m, UsbDevices.CcidReader r) {
		if (m.length < 10) return null;
		int type = m[0] & 0xFF;
		int length = (m[1] & 0xFF) | (m[2] & 0xFF) << 8 | (m[3] & 0xFF) << 16 | (m[4] & 0xFF) << 24;
		byte slot = m[5], seq = m[6];
		int card = r.uid() == null ? 2 : r.powered() ? 0 : 1;
		int reply = type == XFR_BLOCK || type == ICC_POWER_ON ? DATA_BLOCK : SLOT_STATUS;
		if (slot != 0) return message(reply, slot, seq, FAILED | card, BAD_SLOT, new byte[0]);
		if (length != m.length - 10) return message(reply, slot, seq, FAILED | card, BAD_LENGTH, new byte[0]);
		switch (type) {
			case ICC_POWER_ON:
				if (r.uid() == null) return message(DATA_BLOCK, slot, seq, FAILED | 2, ICC_MUTE, new byte[0]);
				r.setPowered(true);
				return message(DATA_BLOCK, slot, seq, 0, 0, atr(r.uid()));
			case ICC_POWER_OFF:
				r.setPowered(false);
				return message(SLOT_STATUS, slot, seq, r.uid() == null ? 2 : 1, 0, new byte[0]);
			case GET_SLOT_STATUS:
				return message(SLOT_STATUS, slot, seq, card, 0, new byte[0]);
			case XFR_BLOCK:
				if (card != 0) return message(DATA_BLOCK, slot, seq, FAILED | card, ICC_MUTE, new byte[0]);
				return message(DATA_BLOCK, slot, seq, 0, 0, apdu(Arrays.copyOfRange(m, 10, m.length), r.uid()));
			default:
				return message(SLOT_STATUS, slot, seq, FAILED | card, CMD_NOT_SUPPORTED, new byte[0]);
		}
	}

	/** The reader's pseudo-APDUs on a contactless card: FF CA 00 00 Le reads the UID. */
	static byte[] apdu(byte[] c, byte[] uid) {
		if (c.length < 4) return new byte[] {0x67, 0x00};
		if ((c[0] & 0xFF) != 0xFF) return new byte[] {0x6E, 0x00};
		if ((c[1] & 0xFF) != 0xCA) return new byte[] {0x6D, 0x00};
		if (c[2] != 0 || c[3] != 0) return new byte[] {0x6A, (byte) 0x81};
		int le = c.length >= 5 ? c[4] & 0xFF : 0;
		if (le != 0 && le < uid.length) return new byte[] {0x6C, (byte) uid.length};
		byte[] out = Arrays.copyOf(uid, uid.length + 2);
		out[uid.length] = (byte) 0x90;
		return out;
	}

	/** PC/SC contactless ATR: 3B 8F 80 01 80 4F 0C RID, standard, card name, RFU, TCK. */
	static byte[] atr(byte[] uid) {
		int name = uid.length == 4 ? 0x0001 : uid.length == 7 ? 0x0003 : 0x0000;
		byte[] a = {0x3B, (byte) 0x8F, (byte) 0x80, 0x01, (byte) 0x80, 0x4F, 0x0C, (byte) 0xA0, 0x00, 0x00, 0x03, 0x06,
				0x03, (byte) (name >> 8), (byte) name, 0, 0, 0, 0, 0};
		byte tck = 0;
		for (int i = 1; i < a.length - 1; i++) tck ^= a[i];
		a[a.length - 1] = tck;
		return a;
	}

	static byte[] message(int type, byte slot, byte seq, int status, int error, byte[] data) {
		ByteArrayOutputStream o = new ByteArrayOutputStream();
		o.write(type);
		for (int i = 0; i < 4; i++) o.write(data.length >> (8 * i));
		o.write(slot);
		o.write(seq);
		o.write(status);
		o.write(error);
		o.write(type == SLOT_STATUS ? (status & 3) == 0 ? 0 : 3 : 0); // bClockStatus / bChainParameter
		o.writeBytes(data);
		return o.toByteArray();
	}
}
