/*
 * Tests G800Emulator by driving it only through its public ports, key methods, memory writes and
 * run(), then checking pixel levels, change flags, port reads and the buzzer wave. Each test
 * starts from boot(), writes port values, and usually calls run() before reading the LCD. It
 * covers the three machine types, two grey-scale settings, and a small Z80 program that answers a
 * key interrupt.
 */
package jp.gr.java_conf.ver0.z80.g800;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * The machine's ports, LCD controllers, grey levels, keys, interrupt and buzzer.
 */
public class G800EmulatorTest {

	/**
	 * Every test starts here: the emulator is built, then reset() is called, then boot(), before
	 * any port or key access.
	 */
	private G800Emulator boot(int type, int scales) {
		G800Emulator g800 = new G800Emulator(type, 4000000, 30, scales);
		g800.reset();
		g800.boot();
		return g800;
	}

	// Sends port, value pairs.
	private static void out(G800Emulator g800, int... pairs) {
		// Arguments are read two at a time, so an odd count throws ArrayIndexOutOfBoundsException
		// on pairs[i + 1].
		for (int i = 0; i < pairs.length; i += 2)
			g800.out(pairs[i], pairs[i + 1]);
	}

	@Test
	public void g850Controller() {
		G800Emulator g800 = boot(2, 2);
		// page 1, column 15h; two bytes
		out(g800, 0x40, 0xb1, 0x40, 0x05, 0x40, 0x11, 0x41, 0x81, 0x41, 0x02);
		g800.run();
		// Page 1 covers rows 8 to 15, so 0x81 at column 0x15 lights bits 0 and 7, which are rows 8
		// and 15. The column then advances, and 0x02 at column 0x16 lights bit 1, which is row 9.
		assertEquals(1, g800.getLcdScale(0x15, 8));
		assertEquals(1, g800.getLcdScale(0x15, 15));
		assertEquals(1, g800.getLcdScale(0x16, 9));
		assertEquals(0, g800.getLcdScale(0x15, 9));
		assertEquals(0, g800.in(0x40));
		// Setting the column back to 0x15 reads the same bytes back in order, so each read on 0x41
		// advances the column as a write does.
		out(g800, 0x40, 0x05, 0x40, 0x11);
		assertEquals(0x81, g800.in(0x41));
		assertEquals(0x02, g800.in(0x41));
		// start line 9: row 0 shows line 9
		out(g800, 0x40, 0x49);
		g800.run();
		assertEquals(1, g800.getLcdScale(0x16, 0));
		out(g800, 0x40, 0xae);
		g800.run();
		assertEquals(0, g800.getLcdScale(0x16, 0));
		assertEquals(0xff, g800.in(0x58));
	}

	@Test
	public void g815TwoControllersAndMirroredHalf() {
		G800Emulator g800 = boot(1, 2);
		// controller 2: page 0 column 3, and page 4 column 2 (the mirrored half)
		out(g800, 0x54, 0xb8, 0x54, 0x43, 0x56, 0x01, 0x54, 0xbc, 0x54, 0x42, 0x56, 0x01);
		// controller 1: page 0 column 1, and page 4 column 1
		out(g800, 0x58, 0xb8, 0x58, 0x41, 0x5a, 0x02, 0x58, 0xbc, 0x58, 0x41, 0x5a, 0x04);
		// both: page 1 column 63, then column 0 after the wrap
		out(g800, 0x50, 0xb9, 0x50, 0x7f, 0x52, 0x00, 0x52, 0x01);
		g800.run();
		// Controller 2's page 0 column 3 maps to x 3, and its page 4 column 2 maps to x 141.
		// Controller 1's column 1 maps to x 61 on page 0 and to x 82 on page 4. The wrap after
		// column 63 puts the 0x01 byte at column 0, which shows at x 0 for controller 2 and x 60
		// for controller 1, on row 8.
		assertEquals(1, g800.getLcdScale(3, 0));
		assertEquals(1, g800.getLcdScale(141, 0));
		assertEquals(1, g800.getLcdScale(61, 1));
		assertEquals(1, g800.getLcdScale(82, 2));
		assertEquals(1, g800.getLcdScale(0, 8));
		assertEquals(1, g800.getLcdScale(60, 8));
		assertEquals(0, g800.getLcdScale(83, 2));
		g800.out(0x54, 0xc8);
		g800.run();
		assertEquals(1, g800.getLcdScale(0, 0));
		assertEquals(0, g800.getLcdScale(60, 0));
		assertEquals(0, g800.in(0x55));
		out(g800, 0x58, 0xb8, 0x58, 0x41);
		assertEquals(0x02, g800.in(0x5b));
	}

	@Test
	public void e200CharacterGapsAndMirroredHalf() {
		G800Emulator g800 = boot(0, 2);
		out(g800, 0x58, 0xb8, 0x58, 0x40);
		for (int i = 0; i < 64; i++)
			g800.out(0x5a, 0xff);
		out(g800, 0x58, 0xbc, 0x58, 0x40, 0x5a, 0x01);
		g800.out(0x54, 0x3e);
		g800.run();
		// Page 0 was filled with 0xff, yet x 5 and row 7 stay dark while (6, 6) is lit.
		assertEquals(1, g800.getLcdScale(6, 6));
		assertEquals(0, g800.getLcdScale(5, 0));
		assertEquals(0, g800.getLcdScale(6, 7));
		assertEquals(1, g800.getLcdScale(142, 0));
		assertEquals(0, g800.getLcdScale(142, 1));
		g800.out(0x58, 0x3e);
		g800.run();
		assertEquals(0, g800.getLcdScale(6, 6));
	}

	@Test
	public void greyLevelsAndChanges() {
		// Passing 4 as scales gives levels 0 to 3.
		G800Emulator g800 = boot(2, 4);
		g800.run();
		// The first run after boot reports the pixel as changed.
		assertTrue(g800.isLcdChanged(0, 0));
		out(g800, 0x40, 0xb0, 0x41, 0x01);
		// Each run moves a set pixel up one level and flags it changed. Once it reaches 3, a
		// further run neither raises it nor flags it.
		for (int level = 1; level <= 3; level++) {
			g800.run();
			assertEquals(level, g800.getLcdScale(0, 0));
			assertTrue(g800.isLcdChanged(0, 0));
			assertFalse(g800.isLcdChanged(1, 0));
		}
		g800.run();
		assertEquals(3, g800.getLcdScale(0, 0));
		assertFalse(g800.isLcdChanged(0, 0));
		g800.out(0x40, 0xae);
		g800.run();
		// After 0xae, one run lowers the level by one, from 3 to 2.
		assertEquals(2, g800.getLcdScale(0, 0));
	}

	@Test
	public void keysThroughStrobeShiftAndOn() {
		G800Emulator g800 = boot(2, 2);
		g800.keyPress(10);
		g800.keyPress(80);
		out(g800, 0x11, 0x02, 0x12, 0x00);
		assertEquals(0x02, g800.in(0x10));
		out(g800, 0x11, 0x01, 0x12, 0x02);
		assertEquals(0x80, g800.in(0x10));
		g800.keyRelease(80);
		assertEquals(0, g800.in(0x10));
		g800.keyPress(0x1000);
		g800.keyPress(81);
		assertEquals(1, g800.in(0x13));
		assertEquals(0x80, g800.in(0x1f));
		assertEquals(0, g800.in(0x16));
		g800.keyRelease(81);
		assertEquals(0, g800.in(0x1f));
		g800.out(0x17, 0x03);
		g800.keyPress(2);
		g800.keyPress(81);
		assertEquals(3, g800.in(0x16));
		// Writing 0x01 to port 0x16 clears only bit 0 of the value read there, so 3 becomes 2.
		g800.out(0x16, 0x01);
		assertEquals(2, g800.in(0x16));
	}

	@Test
	public void keyInterruptSoundsTheBuzzer() {
		G800Emulator g800 = boot(2, 2);
		// im 1; ld a,1; out (17h),a; ei; wait: halt; jr wait
		String program = "ED563E01D317FB7618FD";
		// Each pair of hex digits becomes one byte, stored from address 0x100.
		for (int i = 0; i < program.length() / 2; i++)
			g800.write8(0x100 + i, Integer.parseInt(program.substring(2 * i, 2 * i + 2), 16));
		// 38h: ld a,80h; out (18h),a; ret
		g800.write8(0x38, 0x3e);
		g800.write8(0x39, 0x80);
		g800.write8(0x3a, 0xd3);
		g800.write8(0x3b, 0x18);
		g800.write8(0x3c, 0xc9);
		g800.pc = 0x100;
		g800.keyPress(81);
		g800.run();
		assertEquals(1470, g800.getWave().length);
		// The handler at 38h wrote 0x80 to port 18h, and that value is the last wave sample.
		assertEquals((byte) 0x80, g800.getWave()[1469]);
		g800.keyPress(5);
		g800.run();
		assertEquals((byte) 0xc0, g800.getWave()[1469]);
	}
}
