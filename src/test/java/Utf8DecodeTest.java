/*
 * Checks GameCanvas.decodeUtf8 on 1-, 2- and 3-byte sequences, on a stray continuation byte, and
 * on a slice of a larger array.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class Utf8DecodeTest {
	/**
	 * Takes ints so that bytes above 0x7F can be written without casts.
	 */
	byte[] bytes(int... values) {
		byte[] b = new byte[values.length];
		for (int i = 0; i < b.length; i++) {
			b[i] = (byte) values[i];
		}
		return b;
	}

	@Test
	public void oneTwoAndThreeByteCharactersDecode() {
		// "A", "é", "跳"
		assertEquals("Aé跳", GameCanvas.decodeUtf8(bytes(0x41, 0xC3, 0xA9, 0xE8, 0xB7, 0xB3), 0, 6));
	}

	@Test
	public void aStrayContinuationByteIsSkipped() {
		assertEquals("AB", GameCanvas.decodeUtf8(bytes(0x41, 0x80, 0x42), 0, 3));
	}

	@Test
	public void onlyTheGivenRangeIsRead() {
		// The third argument is a length: (1, 3) reads indices 1 to 3 and leaves out the 0x41 and
		// 0x42 around them.
		assertEquals("跳", GameCanvas.decodeUtf8(bytes(0x41, 0xE8, 0xB7, 0xB3, 0x42), 1, 3));
	}
}
