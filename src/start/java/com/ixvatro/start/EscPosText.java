// Shows what a stand-in USB receipt printer received: printable text as it would print (CP850
// for the high bytes), line feeds as line breaks, ESC / GS / FS commands in brackets.
package com.ixvatro.start;

import java.nio.charset.Charset;

final class EscPosText {

	private static final Charset CP850 = Charset.forName("IBM850");

	private EscPosText() {}

	static String describe(byte[] d) {
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < d.length; i++) {
			int b = d[i] & 0xFF;
			if (b == 0x1B || b == 0x1D || b == 0x1C) {
				sb.append('[').append(b == 0x1B ? "ESC" : b == 0x1D ? "GS" : "FS");
				int n = i + 1 < d.length ? (d[i + 1] & 0xFF) : -1;
				if (n >= 0) sb.append(' ').append(n >= 0x21 && n < 0x7F ? String.valueOf((char) n) : String.format("%02X", n));
				int args = b == 0x1D && n == 0x6B && i + 3 < d.length ? 2 + (d[i + 3] & 0xFF)
						: b == 0x1D && n == 0x28 && i + 4 < d.length ? 2 + ((d[i + 3] & 0xFF) | (d[i + 4] & 0xFF) << 8)
						: n == 0x40 ? 0 : 1;
				int end = Math.min(d.length, i + 2 + args);
				for (int k = i + 2; k < end; k++) sb.append(String.format(" %02X", d[k] & 0xFF));
				sb.append(']');
				i = end - 1;
			} else if (b == 0x0A) {
				sb.append('\n');
			} else if (b >= 0x20 && b != 0x7F) {
				sb.append(new String(new byte[] {(byte) b}, CP850));
			} else {
				sb.append(String.format("<%02X>", b));
			}
		}
		return sb.toString();
	}
}
