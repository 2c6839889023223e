/*
 * Builds a pocket computer's hardware around the Z80: flat 64 KB RAM, plus I/O ports for the key
 * matrix, SHIFT and ON, interrupt flags and mask, port 0x18, whose bit 7 makes the buzzer samples,
 * and one or two LCD controllers whose ports and commands depend on type. run advances one frame
 * of T-states, taking interrupts while an unmasked flag is set and recording the buzzer. It then
 * maps each dot to controller RAM through lcdDot and turns recent frames into grey levels for
 * getLcdScale. keyPress and keyRelease change key state between frames, and the loaders write a
 * program into RAM before boot and run.
 */
package jp.gr.java_conf.ver0.z80.g800;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.Arrays;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import jp.gr.java_conf.ver0.z80.Z80;

/**
 * A Sharp PC-E200 (type 0), PC-G815 (type 1) or PC-G850 (type 2) without its ROM: 64 KB of RAM,
 * the key matrix, the buzzer and the LCD controllers, all reached through I/O ports.
 */
public class G800Emulator extends Z80 {

	/**
	 * A rectangle of the layout, in dots.
	 */
	public static class Area {
		public int x, y, width, height;

		Area(int x, int y, int width, int height) {
			this.x = x;
			this.y = y;
			this.width = width;
			this.height = height;
		}
	}

	private int type, clock, fps, scales;
	private byte[] memory = new byte[0x10000];
	private byte[] wave;

	// Key lines 0-9 (a set bit is a key down), the strobe, SHIFT and ON; interrupt flags and mask;
	// the last value written to port 0x18.
	private int[] keys = new int[10];
	private int strobe, intFlags, intMask, port18;
	private boolean shiftKey, onKey;

	// LCD controllers: RAM 8 pages of 166 columns (64 used on PC-G815 and PC-E200), page, column,
	// start line and display on. Controller 0 is the PC-G850's or the one on ports 0x58-0x5b;
	// controller 1 is the PC-G815's second one, on ports 0x54-0x57.
	private int[][] lcdRam = new int[2][8 * 166];
	private int[] lcdPage = new int[2], lcdColumn = new int[2], lcdStart = new int[2];
	private boolean[] lcdOn = new boolean[2];

	// Per dot: whether it ended on in each of the last scales - 1 frames (one bit a frame), its grey
	// level and whether that changed in the last frame.
	private int[] lcdHistory, lcdLevel;
	private boolean[] lcdChanged;

	public G800Emulator(int type, int clock, int fps, int scales) {
		this.type = type;
		this.clock = clock;
		this.fps = fps;
		this.scales = scales;
		// There is one buzzer sample per 1/44100 s of frame time, so 30 fps gives 1470.
		wave = new byte[44100 / fps];
		// Each of the 144 × 32 or 144 × 48 dots has a history, level and changed flag, indexed y ×
		// 144 + x.
		lcdHistory = new int[144 * getLcdHeight()];
		lcdLevel = new int[lcdHistory.length];
		lcdChanged = new boolean[lcdHistory.length];
	}

	/**
	 * RAM all 0; registers 0, interrupts off; LCD cleared and off; no key down; ports 0.
	 */
	public void reset() {
		super.reset();
		Arrays.fill(memory, (byte) 0);
		Arrays.fill(keys, 0);
		strobe = intFlags = intMask = port18 = 0;
		shiftKey = onKey = false;
		for (int c = 0; c < 2; c++) {
			Arrays.fill(lcdRam[c], 0);
			lcdPage[c] = lcdColumn[c] = lcdStart[c] = 0;
			lcdOn[c] = false;
		}
		Arrays.fill(lcdHistory, 0);
		// -1 is no level, so every dot counts as changed after the first frame.
		Arrays.fill(lcdLevel, -1);
	}

	/**
	 * The state a program is handed: pc 0, sp 0x7ffe, interrupt mode 1 and disabled, display on
	 * with start line 0.
	 */
	public void boot() {
		pc = 0x0000;
		sp = 0x7ffe;
		im = 1;
		iff1 = iff2 = false;
		for (int c = 0; c < 2; c++) {
			lcdOn[c] = true;
			lcdStart[c] = 0;
		}
	}

	public int read8(int address) {
		return memory[address & 0xffff] & 0xff;
	}

	public void write8(int address, int value) {
		memory[address & 0xffff] = (byte) value;
	}

	// Port k of LCD controller c: 0 command, 1 status, 2 data out, 3 data in.
	private int lcdPort(int c, int k) {
		// The PC-G850 shares 0x40 for command and status, and 0x41 for data in both directions;
		// the others use four ports from 0x58 or 0x54.
		return type == 2 ? 0x40 + k / 2 : (c == 0 ? 0x58 : 0x54) + k;
	}

	public int in(int port) {
		switch (port) {
		case 0x10:
			int v = 0;
			// strobe holds ten line-select bits, and the keys of every selected line are ORed:
			// strobe 0x005 returns keys[0] | keys[2].
			for (int i = 0; i < 10; i++)
				if ((strobe & 1 << i) != 0)
					v |= keys[i];
			return v;
		case 0x13:
			return shiftKey ? 1 : 0;
		case 0x16:
			return intFlags;
		case 0x18:
			return port18;
		case 0x1f:
			return onKey ? 0x80 : 0;
		}
		// Only the PC-G815 has a second controller.
		for (int c = 0; c < (type == 1 ? 2 : 1); c++) {
			// Status always reads 0.
			if (port == lcdPort(c, 1))
				return 0;
			if (port == lcdPort(c, 3)) {
				int column = lcdColumn[c];
				// A read advances the column as a write does: the PC-G850 counts on and the others
				// wrap at 64. A column past 165 reads 0.
				lcdColumn[c] = type == 2 ? column + 1 : (column + 1) % 64;
				return column < 166 ? lcdRam[c][lcdPage[c] * 166 + column] : 0;
			}
		}
		// Unmapped ports read 0xff.
		return 0xff;
	}

	public void out(int port, int value) {
		switch (port) {
		case 0x11:
			// Port 0x11 sets strobe bits 0-7, and 0x12 sets bits 8 and 9.
			strobe = strobe & 0x300 | value;
			return;
		case 0x12:
			strobe = strobe & 0xff | (value & 3) << 8;
			return;
		case 0x16:
			// Writing 1 bits acknowledges those interrupt flags.
			intFlags &= ~value;
			return;
		case 0x17:
			intMask = value;
			return;
		case 0x18:
			port18 = value;
			return;
		}
		for (int c = 0; c < (type == 1 ? 2 : 1); c++) {
			// On the PC-G815, ports 0x50 and 0x52 reach both controllers at once.
			if (port == lcdPort(c, 0) || type == 1 && port == 0x50)
				lcdCommand(c, value);
			if (port == lcdPort(c, 2) || type == 1 && port == 0x52) {
				int column = lcdColumn[c];
				if (column < 166)
					lcdRam[c][lcdPage[c] * 166 + column] = value;
				lcdColumn[c] = type == 2 ? column + 1 : (column + 1) % 64;
			}
		}
	}

	private void lcdCommand(int c, int v) {
		if (type == 2) {
			// 0x00-0x0f set the column's low nibble and 0x10-0x1f its high nibble, so 0x1a then
			// 0x05 selects column 0xa5. Then come 0x40-0x7f for the start line, 0xb0-0xb7 for the
			// page and 0xae/0xaf for display off/on.
			if (v < 0x10)
				lcdColumn[c] = lcdColumn[c] & 0xf0 | v;
			else if (v < 0x20)
				lcdColumn[c] = lcdColumn[c] & 0x0f | (v & 0xf) << 4;
			else if (v >= 0x40 && v < 0x80)
				lcdStart[c] = v & 0x3f;
			else if (v >= 0xb0 && v < 0xb8)
				lcdPage[c] = v & 7;
			else if (v == 0xae || v == 0xaf)
				lcdOn[c] = v == 0xaf;
		} else {
			// 0x3e/0x3f turn the display off/on, 0x40-0x7f set column 0-63, 0xb8-0xbf the page,
			// and 0xc0 up the start line.
			if (v == 0x3e || v == 0x3f)
				lcdOn[c] = v == 0x3f;
			else if (v >= 0x40 && v < 0x80)
				lcdColumn[c] = v & 0x3f;
			else if (v >= 0xb8 && v < 0xc0)
				lcdPage[c] = v & 7;
			else if (v >= 0xc0)
				lcdStart[c] = v & 0x3f;
		}
	}

	// Whether dot (x, y) is on, from the RAM of the controller that drives it.
	private boolean lcdDot(int x, int y) {
		int c = 0, column = x, half = 0, line;
		if (type == 0) {
			// On the PC-E200, every sixth column and eighth row is a gap between character cells,
			// always off.
			if (x % 6 == 5 || y % 8 == 7)
				return false;
			if (x >= 72) {
				// The right half is mirrored and uses pages 4-7 of the same controller.
				column = 142 - x;
				half = 4;
			}
			// The gap columns are dropped: x = 7 becomes column 6, and x = 72 becomes 70, then 59,
			// on pages 4-7.
			column -= column / 6;
		} else if (type == 1) {
			// x 0-59 is controller 1's columns 0-59, and 60-71 is controller 0's 0-11. Mirrored on
			// pages 4-7, 72-83 is controller 0's 11-0 and 84-143 is controller 1's 59-0.
			if (x < 60) {
				c = 1;
			} else if (x < 72) {
				column = x - 60;
			} else if (x < 84) {
				column = 83 - x;
				half = 4;
			} else {
				c = 1;
				column = 143 - x;
				half = 4;
			}
		}
		if (!lcdOn[c])
			return false;
		line = lcdStart[c] + y;
		// Only the PC-G850 wraps the line here; for the others the page wraps through % 8 below.
		if (type == 2)
			line %= 64;
		// The dot is bit line % 8 of the byte on page (line / 8 + half) % 8.
		return (lcdRam[c][((line / 8 + half) % 8) * 166 + column] >> line % 8 & 1) != 0;
	}

	/**
	 * Runs one frame: clock / fps T-states, taking the frame's buzzer samples at even spacing and
	 * raising the interrupt while a flagged source is unmasked; then each dot's grey level.
	 */
	public void run() {
		int total = clock / fps, t = 0;
		for (int k = 0; k < wave.length; k++) {
			// Computed in long so total × (k + 1) cannot overflow, and the last sample ends at
			// exactly total. At 9 MHz and 30 fps, 300000 T-states make one sample about every 204.
			int until = (int) ((long) total * (k + 1) / wave.length);
			// t carries over, so an instruction that overruns one sample's window shortens the
			// next.
			while (t < until) {
				// interrupt returns 0 when it is not accepted, such as just after EI, so the flag
				// stays pending.
				if ((intFlags & intMask) != 0)
					t += interrupt();
				t += execute();
			}
			// Only two levels, from bit 7 of port 0x18.
			wave[k] = (byte) ((port18 & 0x80) != 0 ? 0xc0 : 0x80);
		}
		for (int y = 0, i = 0; y < getLcdHeight(); y++) {
			for (int x = 0; x < 144; x++, i++) {
				// The last scales - 1 frames are kept, and the level counts the frames the dot was
				// on: scales 4 masks with 7, so a dot on in 2 of 3 frames has level 2.
				lcdHistory[i] = (lcdHistory[i] << 1 | (lcdDot(x, y) ? 1 : 0)) & ((1 << (scales - 1)) - 1);
				int level = Integer.bitCount(lcdHistory[i]);
				lcdChanged[i] = level != lcdLevel[i];
				lcdLevel[i] = level;
			}
		}
	}

	public byte[] getWave() {
		return wave;
	}

	public int getLcdWidth() {
		return 144;
	}

	public int getLcdHeight() {
		return type == 2 ? 48 : 32;
	}

	public int getLcdScales() {
		return scales;
	}

	public int getLcdScale(int x, int y) {
		// Ranges from 0 to scales - 1.
		return lcdLevel[y * 144 + x];
	}

	public boolean isLcdChanged(int x, int y) {
		return lcdChanged[y * 144 + x];
	}

	/**
	 * 85 is the LCD window, 86 the dot matrix inside it.
	 */
	public Area getLayout(int n) {
		// The window is 8 dots larger than the matrix each way, with the matrix at (4, 4).
		if (n == 85)
			return new Area(0, 0, 152, getLcdHeight() + 8);
		if (n == 86)
			return new Area(4, 4, 144, getLcdHeight());
		return null;
	}

	/**
	 * Codes 1-80 are the key matrix, line (code - 1) / 8 and bit (code - 1) % 8; 81 is ON/BREAK;
	 * 0x1000 is SHIFT. A press flags the key interrupt (bit 0) or the ON one (bit 1) when unmasked.
	 */
	public void keyPress(int code) {
		if (code >= 1 && code <= 80)
			keys[(code - 1) / 8] |= 1 << (code - 1) % 8;
		else if (code == 81)
			onKey = true;
		else if (code == 0x1000)
			shiftKey = true;
		else
			return;
		// Reached only for known codes. A masked source sets no flag, and keyRelease never clears
		// one.
		intFlags |= (code == 81 ? 2 : 1) & intMask;
	}

	public void keyRelease(int code) {
		if (code >= 1 && code <= 80)
			keys[(code - 1) / 8] &= ~(1 << (code - 1) % 8);
		else if (code == 81)
			onKey = false;
		else if (code == 0x1000)
			shiftKey = false;
	}

	public void log(String message) {
		System.err.println(message);
	}

	public void loadFile(String path) throws IOException {
		load(new FileInputStream(path));
	}

	public void loadURL(String url) throws IOException {
		load(new URL(url).openStream());
	}

	public void loadZipFile(String path, String member) throws IOException {
		loadZip(new FileInputStream(path), member);
	}

	public void loadZipURL(String url, String member) throws IOException {
		loadZip(new URL(url).openStream(), member);
	}

	private void loadZip(InputStream in, String member) throws IOException {
		ZipInputStream zip = new ZipInputStream(in);
		try {
			// Returns on the first entry with exactly that name; load then reads only that entry's
			// data.
			for (ZipEntry e; (e = zip.getNextEntry()) != null;) {
				if (e.getName().equals(member)) {
					load(zip);
					return;
				}
			}
		} finally {
			zip.close();
		}
		// Reached, after the stream is closed, when no entry matched.
		throw new FileNotFoundException(member);
	}

	/**
	 * Text that begins with ':' is Intel HEX: type 00 records go to their address, 01 ends, others
	 * are skipped. Anything else is binary placed from 0x0100.
	 */
	private void load(InputStream in) throws IOException {
		ByteArrayOutputStream buffer = new ByteArrayOutputStream();
		byte[] b = new byte[4096];
		try {
			// The whole stream is read first, because the format depends on its first byte.
			for (int n; (n = in.read(b)) > 0;)
				buffer.write(b, 0, n);
		} finally {
			in.close();
		}
		b = buffer.toByteArray();
		if (b.length == 0 || b[0] != ':') {
			// Bytes past 0xff00 are cut off at the top of memory.
			System.arraycopy(b, 0, memory, 0x100, Math.min(b.length, 0x10000 - 0x100));
			return;
		}
		// Records are split on whitespace, so CR LF and blank lines between them do no harm.
		for (String line : new String(b, "ISO-8859-1").split("\\s+")) {
			// Each record is :LLAAAATT followed by LL data bytes; the checksum after them is not
			// used.
			int length = Integer.parseInt(line.substring(1, 3), 16);
			int address = Integer.parseInt(line.substring(3, 7), 16);
			int kind = Integer.parseInt(line.substring(7, 9), 16);
			if (kind == 1)
				break;
			// write8 masks the address, so data past 0xffff wraps to 0.
			for (int i = 0; kind == 0 && i < length; i++)
				write8(address + i, Integer.parseInt(line.substring(9 + 2 * i, 11 + 2 * i), 16));
		}
	}
}
