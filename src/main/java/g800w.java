/*
 * Runs a G800Emulator inside an applet. init reads applet parameters to choose the machine, clock,
 * frame rate, key map and screen layout, loads programs, and then schedules a fixed-rate timer
 * task. On each tick that task advances the emulator, queues its wave buffer to an optional audio
 * line, paints the changed LCD dots into an offscreen image and asks for a repaint, which update
 * copies onto the applet. Key presses and releases are translated from AWT key codes to emulator
 * key codes through per-key fields that init fills. The emulator and the offscreen image are used
 * by both the timer thread and the AWT event thread. The key listener and timer are set up only
 * once init gets past program loading.
 */
import java.applet.Applet;
import java.awt.Color;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.Rectangle;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.util.Timer;
import java.util.TimerTask;

import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.DataLine;
import javax.sound.sampled.SourceDataLine;

import jp.gr.java_conf.ver0.z80.g800.G800Emulator;

/**
 * Holds the emulator, the layout derived from the applet size and one emulator key code per AWT
 * key. init fills all of these once, and the key and frame callbacks only read those fields
 * afterwards.
 */
public class g800w extends Applet implements KeyListener {

	static final long serialVersionUID = -3080014389989552683L;

	/**
	 * Frame task the timer runs every fr milliseconds. It calls g800.run() once per tick and draws
	 * only the dots the emulator reports as changed, so the offscreen image must keep its earlier
	 * contents between calls.
	 */
	private class G800Run extends TimerTask {

		public void run() {
			int x, y, px, py;

			// Runs before the wave and LCD are read, so the output below reflects this call's run.
			g800.run();

			if (sound != null) {
				// Writes only when the line has room for a whole wave buffer, because
				// SourceDataLine.write blocks until all bytes are taken and would stall the timer
				// thread. Otherwise this frame's sound is dropped.
				if (sound.available() >= g800.getWave().length) {
					// getBufferSize() - available() is the count of bytes still queued. If more
					// than one wave buffer is queued, one copy is written; otherwise the same
					// buffer is written twice. Example: buffer 8820, wave 1470, available 6000
					// gives 2820 queued, which is more than 1470, so there is one write.
					if (g800.getWave().length < sound.getBufferSize() - sound.available()) {
						sound.write(g800.getWave(), 0, g800.getWave().length);
					} else {
						sound.write(g800.getWave(), 0, g800.getWave().length);
						sound.write(g800.getWave(), 0, g800.getWave().length);
					}
				}
			}

			// In landscape, emulator row y maps to image row py and column x to image column px.
			// Each dot is a dotWidth by dotHeight block counted from lcdMatrixRect's corner.
			if (landscape) {
				for (y = 0, py = lcdMatrixRect.y; y < g800.getLcdHeight(); y++, py += dotHeight) {
					for (x = 0, px = lcdMatrixRect.x; x < g800.getLcdWidth(); x++, px += dotWidth) {
						// Unchanged dots are skipped and keep what was drawn earlier. getLcdScale
						// must return an index below lcdColor.length.
						if (g800.isLcdChanged(x, y)) {
							screeng.setColor(lcdColor[g800.getLcdScale(x, y)]);
							screeng.fillRect(px, py, dotWidth, dotHeight);
						}
					}
				}
			} else {
				// In portrait the LCD is turned a quarter clockwise: emulator column x becomes
				// image row py, and row y is walked from the bottom up. Example with LCD height 32
				// and dot size 3: dot (0, 0) lands at px = lcdMatrixRect.x + 93, py =
				// lcdMatrixRect.y.
				for (x = 0, py = lcdMatrixRect.y; x < g800.getLcdWidth(); x++, py += dotHeight) {
					for (y = g800.getLcdHeight() - 1, px = lcdMatrixRect.x; y >= 0; y--, px += dotWidth) {
						if (g800.isLcdChanged(x, y)) {
							screeng.setColor(lcdColor[g800.getLcdScale(x, y)]);
							// Width and height are swapped to match the turned dot. init sets both
							// to sc, so the swap only matters if they ever differ.
							screeng.fillRect(px, py, dotHeight, dotWidth);
						}
					}
				}
			}

			// repaint leads AWT to call update, which copies the offscreen image onto the applet.
			repaint();
		}
	}

	/**
	 * Looks up a key name, ignoring case, and returns its emulator key code. A missing or unknown
	 * name returns the given default. Each name's code is its list position plus one, so "OFF"
	 * gives 1 and "BREAK" gives 81.
	 */
	private static int getGKey(String key, int defaultCode) {
		// keylist and codelist are parallel arrays and must keep the same length and order. A new
		// name needs its code at the same index.
		String keylist[] = { "OFF", "Q", "W", "E", "R", "T", "Y", "U", "A", "S", "D", "F", "G", "H", "J", "K", "Z", "X",
				"C", "V", "B", "N", "M", ",", "BASIC", "TEXT", "CAPS", "KANA", "TAB", "SPACE", "DOWN", "UP", "LEFT",
				"RIGHT", "ANS", "0", ".", "=", "+", "RETURN", "L", ";", "CONST", "1", "2", "3", "-", "M+", "I", "O",
				"INS", "4", "5", "6", "*", "RCM", "P", "BS", "PI", "7", "8", "9", "/", ")", "NPR", "DEG", "SQR", "SQU",
				"^", "(", "RCP", "MDF", "2NDF", "SIN", "COS", "LN", "LOG", "TAN", "FE", "CLS", "BREAK" };
		int codelist[] = { 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 14, 15, 16, 17, 18, 19, 20, 21, 22, 23, 24, 25,
				26, 27, 28, 29, 30, 31, 32, 33, 34, 35, 36, 37, 38, 39, 40, 41, 42, 43, 44, 45, 46, 47, 48, 49, 50, 51,
				52, 53, 54, 55, 56, 57, 58, 59, 60, 61, 62, 63, 64, 65, 66, 67, 68, 69, 70, 71, 72, 73, 74, 75, 76, 77,
				78, 79, 80, 81 };

		if (key == null)
			return defaultCode;
		else
			for (int i = 0; i < keylist.length; ++i)
				if (key.equalsIgnoreCase(keylist[i]))
					return codelist[i];
		return defaultCode;
	}

	/**
	 * Set only after MACHINE names a known type; init's first check uses it to skip a second run.
	 */
	private G800Emulator g800 = null;
	/**
	 * Daemon timer driving G800Run. It is null if init returned before creating it.
	 */
	private Timer timer;
	/**
	 * Offscreen LCD image: G800Run draws into it through screeng, and update copies it out.
	 */
	private Image screen;
	private Graphics screeng;
	/**
	 * lcdRect is the whole image area at the origin. lcdMatrixRect is where the dot matrix starts
	 * inside it, either a copy of lcdRect or offset by area 86's position.
	 */
	private Rectangle lcdRect, lcdMatrixRect;
	/**
	 * Audio line for the wave buffers. It stays null unless BUZZER is Y and the line opened.
	 */
	private SourceDataLine sound;
	/**
	 * Pixel size of one LCD dot; init sets both to the zoom factor.
	 */
	private int dotWidth, dotHeight;
	private Color lcdBackColor;
	/**
	 * One colour per LCD scale, indexed by getLcdScale. Index 0 is the lightest and the last index
	 * the darkest.
	 */
	private Color[] lcdColor;

	/**
	 * True when the applet is wider than it is tall; a square applet counts as portrait.
	 */
	private boolean landscape;

	/**
	 * Emulator key code for each AWT key, filled by init from the parameter of the same name or a
	 * default, and returned by toGKey.
	 */
	private int key0, key1, key2, key3, key4, key5, key6, key7, key8, key9;
	private int keyA, keyAdd, keyAgain, keyAlt, keyAmpersand, keyAsterisk, keyAt;
	private int keyB, keyBackQuote, keyBackSlash, keyBackSpace, keyBegin, keyBraceLeft, keyBraceRight;
	private int keyC, keyCancel, keyCapsLock, keyCircumflex, keyClear, keyCloseBracket, keyColon, keyComma, keyContextMenu, keyControl,
			keyCopy, keyCut;
	private int keyD, keyDecimal, keyDelete, keyDivide, keyDollar, keyDown;
	private int keyE, keyEnd, keyEnter, keyEquals, keyEscape, keyEuroSign, keyExclamationMark;
	private int keyF, keyF1, keyF10, keyF11, keyF12, keyF13, keyF14, keyF15, keyF16, keyF17, keyF18, keyF19, keyF2, keyF20, keyF21, keyF22,
			keyF23, keyF24, keyF3, keyF4, keyF5, keyF6, keyF7, keyF8, keyF9, keyFinal, keyFind, keyFullWidth;
	private int keyG, keyGreater;
	private int keyH, keyHalfWidth, keyHelp, keyHiragana, keyHome;
	private int keyI, keyInsert, keyInvertedExclamationMark;
	private int keyJ, keyJapaneseHiragana, keyJapaneseKatakana, keyJapaneseRoman;
	private int keyK, keyKana, keyKanaLock, keyKanji, keyKatakana, keyKpDown, keyKpLeft, keyKpRight, keyKpUp;
	private int keyL, keyLeft, keyLeftParenthesis, keyLess;
	private int keyM, keyMeta, keyMinus, keyModeChange, keyMultiply;
	private int keyN, keyNonConvert, keyNumLock, keyNumberSign, keyNumpad0, keyNumpad1, keyNumpad2, keyNumpad3, keyNumpad4, keyNumpad5,
			keyNumpad6, keyNumpad7, keyNumpad8, keyNumpad9;
	private int keyO, keyOpenBracket;
	private int keyP, keyPageDown, keyPageUp, keyPaste, keyPause, keyPeriod, keyPlus, keyPrintScreen, keyProps;
	private int keyQ, keyQuote, keyQuoteDbl;
	private int keyR, keyRight, keyRightParenthesis;
	private int keyS, keyScrollLock, keySemicolon, keySeparator, keyShift, keySlash, keySpace, keyStop, keySubtract;
	private int keyT, keyTab;
	private int keyU, keyUnderScore, keyUndo, keyUp;
	private int keyV;
	private int keyW, keyWindows;
	private int keyX;
	private int keyY;
	private int keyZ;

	/**
	 * Returns area id placed relative to area refId and scaled by zoom. Example: zoom = 3 and an
	 * area 10 units right of the reference gives a rectangle at x = 30. In portrait, x and y and
	 * width and height are swapped so the rectangle follows the turned screen.
	 */
	private static Rectangle getLayout(G800Emulator g800, int id, int refId, int zoom, boolean landscape) {
		G800Emulator.Area area = g800.getLayout(id);
		G800Emulator.Area areaRef = g800.getLayout(refId);
		if (landscape) {
			return new Rectangle((area.x - areaRef.x) * zoom, (area.y - areaRef.y) * zoom, area.width * zoom, area.height * zoom);
		} else {
			return new Rectangle((area.y - areaRef.y) * zoom, (area.x - areaRef.x) * zoom, area.height * zoom, area.width * zoom);
		}
	}

	/**
	 * Reads parameters, builds the emulator, palette, key map and layout, patches memory and loads
	 * programs, then starts input, audio and the timer. An early return leaves every later step
	 * undone, and because the timer is scheduled last, no frames run.
	 */
	public void init() {
		// A second call after the emulator exists does nothing. An unknown MACHINE returns before
		// g800 is set, so a later call would try again.
		if (g800 != null)
			return;

		int type, clk, fps, fr, ffr, sc;
		boolean matrixOffset;
		String str;

		// Absent or g850 gives type 2 at 9000000, e200 gives type 0 and g815 gives type 1, both at
		// 4000000. Any other value ends init with nothing set up.
		if ((str = getParameter("MACHINE")) == null || str.equalsIgnoreCase("g850")) {
			type = 2;
			clk = 9000000;
		} else if (str.equalsIgnoreCase("e200")) {
			type = 0;
			clk = 4000000;
		} else if (str.equalsIgnoreCase("g815")) {
			type = 1;
			clk = 4000000;
		} else {
			return;
		}
		// CPUCLOCKS is read in thousands: 6000 gives clk = 6000000. A non-numeric value makes
		// Integer.parseInt throw NumberFormatException out of init.
		if ((str = getParameter("CPUCLOCKS")) != null) {
			clk = Integer.parseInt(str) * 1000;
		}

		if ((str = getParameter("FPS")) != null) {
			fps = Integer.parseInt(str);
		} else {
			fps = 30;
		}
		// Frame period in milliseconds, rounded to nearest: FPS 30 gives (1000 + 15) / 30 = 33.
		fr = (1000 + fps / 2) / fps;
		// Frame rate recomputed from the rounded period, again rounded. FPS 60 gives fr = 17 and
		// ffr = (1000 + 8) / 17 = 59, the rate a 17 ms period really yields; this is the value the
		// emulator receives.
		ffr = (1000 + fr / 2) / fr;

		// LCDSCALES, default 2, goes to the emulator constructor. sc is later reused as the zoom
		// factor, after this value has been used.
		if ((str = getParameter("LCDSCALES")) != null) {
			sc = Integer.parseInt(str);
		} else {
			sc = 2;
		}

		g800 = new G800Emulator(type, clk, ffr, sc);
		// Daemon thread, so it does not keep the JVM alive by itself.
		timer = new Timer(true);

		// Palette interpolated from 0xaaddbb at index 0 towards 0x002211 at the last index. With 2
		// scales those are exactly the two colours.
		lcdColor = new Color[g800.getLcdScales()];
		for (int x = 0; x < lcdColor.length; x++) {
			// Each channel drops by its range / (n - 1) per index, and integer division truncates
			// toward zero.
			int r = 0xaa0000 + (-0xaa0000 / (lcdColor.length - 1)) * x;
			int g = 0x00dd00 + (-0x00bb00 / (lcdColor.length - 1)) * x;
			int b = 0x0000bb + (-0x0000aa / (lcdColor.length - 1)) * x;
			// The masks keep each channel in its own byte, because an uneven step leaves stray low
			// bits. With 4 scales the red step is -0x38AAAA, so index 1 has r = 0x715556, which
			// masks to 0x710000.
			lcdColor[x] = new Color((r & 0xff0000) | (g & 0xff00) | (b & 0xff));
		}
		// Background colour for the image; areas G800Run never paints keep it.
		lcdBackColor = new Color(0xcceebb);

		// Each field takes the parameter named after its AWT key, otherwise the default shown.
		// Example: parameter A = "SPACE" makes VK_A send code 30.
		key0 = getGKey(getParameter("0"), 36);
		key1 = getGKey(getParameter("1"), 44);
		key2 = getGKey(getParameter("2"), 45);
		key3 = getGKey(getParameter("3"), 46);
		key4 = getGKey(getParameter("4"), 52);
		key5 = getGKey(getParameter("5"), 53);
		key6 = getGKey(getParameter("6"), 54);
		key7 = getGKey(getParameter("7"), 60);
		key8 = getGKey(getParameter("8"), 61);
		key9 = getGKey(getParameter("9"), 62);
		keyA = getGKey(getParameter("A"), 9);
		keyAdd = getGKey(getParameter("Add"), 39);
		// A default of 0 gives the key the same code that toGKey returns for keys it does not
		// list.
		keyAgain = getGKey(getParameter("Again"), 0);
		// Alt and the kana and kanji keys default to 28, the code of KANA in getGKey's list.
		keyAlt = getGKey(getParameter("Alt"), 28);
		keyAmpersand = getGKey(getParameter("Ampersand"), 0);
		keyAsterisk = getGKey(getParameter("Asterisk"), 55);
		keyAt = getGKey(getParameter("At"), 0);
		keyB = getGKey(getParameter("B"), 21);
		keyBackQuote = getGKey(getParameter("BackQuote"), 0);
		keyBackSlash = getGKey(getParameter("BackSlash"), 0);
		keyBackSpace = getGKey(getParameter("BackSpace"), 58);
		keyBegin = getGKey(getParameter("Begin"), 0);
		keyBraceLeft = getGKey(getParameter("BraceLeft"), 70);
		keyBraceRight = getGKey(getParameter("BraceRight"), 64);
		keyC = getGKey(getParameter("C"), 19);
		keyCancel = getGKey(getParameter("Cancel"), 0);
		// CapsLock and Control both default to 27, the code of CAPS.
		keyCapsLock = getGKey(getParameter("CapsLock"), 27);
		keyCircumflex = getGKey(getParameter("Circumflex"), 69);
		// 80 is the code of CLS in getGKey's list, so Clear and Home both send it.
		keyClear = getGKey(getParameter("Clear"), 80);
		keyCloseBracket = getGKey(getParameter("CloseBracket"), 64);
		keyColon = getGKey(getParameter("Colon"), 42);
		keyComma = getGKey(getParameter("Comma"), 24);
		keyContextMenu = getGKey(getParameter("ContextMenu"), 0);
		keyControl = getGKey(getParameter("Control"), 27);
		keyCopy = getGKey(getParameter("Copy"), 0);
		keyCut = getGKey(getParameter("Cut"), 0);
		keyD = getGKey(getParameter("D"), 11);
		keyDecimal = getGKey(getParameter("Decimal"), 37);
		keyDelete = getGKey(getParameter("Delete"), 58);
		keyDivide = getGKey(getParameter("Divide"), 63);
		keyDollar = getGKey(getParameter("Dollar"), 0);
		keyDown = getGKey(getParameter("Down"), 31);
		keyE = getGKey(getParameter("E"), 4);
		keyEnd = getGKey(getParameter("End"), 0);
		keyEnter = getGKey(getParameter("Enter"), 40);
		keyEquals = getGKey(getParameter("Equals"), 38);
		// Escape, Pause and Stop all default to 81, the code of BREAK.
		keyEscape = getGKey(getParameter("Escape"), 81);
		keyEuroSign = getGKey(getParameter("EuroSign"), 0);
		keyExclamationMark = getGKey(getParameter("ExclamationMark"), 0);
		keyF = getGKey(getParameter("F"), 12);
		keyF1 = getGKey(getParameter("F1"), 0);
		keyF10 = getGKey(getParameter("F10"), 0);
		keyF11 = getGKey(getParameter("F11"), 0);
		keyF12 = getGKey(getParameter("F12"), 0);
		keyF13 = getGKey(getParameter("F13"), 0);
		keyF14 = getGKey(getParameter("F14"), 0);
		keyF15 = getGKey(getParameter("F15"), 0);
		keyF16 = getGKey(getParameter("F16"), 0);
		keyF17 = getGKey(getParameter("F17"), 0);
		keyF18 = getGKey(getParameter("F18"), 0);
		keyF19 = getGKey(getParameter("F19"), 0);
		keyF2 = getGKey(getParameter("F2"), 0);
		keyF20 = getGKey(getParameter("F20"), 0);
		keyF21 = getGKey(getParameter("F21"), 0);
		keyF22 = getGKey(getParameter("F22"), 0);
		keyF23 = getGKey(getParameter("F23"), 0);
		keyF24 = getGKey(getParameter("F24"), 0);
		keyF3 = getGKey(getParameter("F3"), 0);
		keyF4 = getGKey(getParameter("F4"), 0);
		keyF5 = getGKey(getParameter("F5"), 0);
		keyF6 = getGKey(getParameter("F6"), 0);
		keyF7 = getGKey(getParameter("F7"), 0);
		keyF8 = getGKey(getParameter("F8"), 0);
		keyF9 = getGKey(getParameter("F9"), 0);
		keyFinal = getGKey(getParameter("Final"), 0);
		keyFind = getGKey(getParameter("Find"), 0);
		keyFullWidth = getGKey(getParameter("FullWidth"), 0);
		keyG = getGKey(getParameter("G"), 13);
		keyGreater = getGKey(getParameter("Greater"), 0);
		keyH = getGKey(getParameter("H"), 14);
		keyHalfWidth = getGKey(getParameter("HalfWidth"), 0);
		keyHelp = getGKey(getParameter("Help"), 0);
		keyHiragana = getGKey(getParameter("Hiragana"), 28);
		keyHome = getGKey(getParameter("Home"), 80);
		keyI = getGKey(getParameter("I"), 49);
		keyInsert = getGKey(getParameter("Insert"), 51);
		keyInvertedExclamationMark = getGKey(getParameter("InvertedExclamationMark"), 0);
		keyJ = getGKey(getParameter("J"), 15);
		keyJapaneseHiragana = getGKey(getParameter("JapaneseHiragana"), 28);
		keyJapaneseKatakana = getGKey(getParameter("JapaneseKatakana"), 28);
		keyJapaneseRoman = getGKey(getParameter("JapaneseRoman"), 28);
		keyK = getGKey(getParameter("K"), 16);
		keyKana = getGKey(getParameter("Kana"), 28);
		keyKanaLock = getGKey(getParameter("KanaLock"), 28);
		keyKanji = getGKey(getParameter("Kanji"), 28);
		keyKatakana = getGKey(getParameter("Katakana"), 28);
		keyKpDown = getGKey(getParameter("KpDown"), 31);
		keyKpLeft = getGKey(getParameter("KpLeft"), 33);
		keyKpRight = getGKey(getParameter("KpRight"), 34);
		keyKpUp = getGKey(getParameter("KpUp"), 32);
		keyL = getGKey(getParameter("L"), 41);
		keyLeft = getGKey(getParameter("Left"), 33);
		keyLeftParenthesis = getGKey(getParameter("LeftParenthesis"), 70);
		keyLess = getGKey(getParameter("Less"), 0);
		keyM = getGKey(getParameter("M"), 23);
		keyMeta = getGKey(getParameter("Meta"), 0);
		keyMinus = getGKey(getParameter("Minus"), 47);
		keyModeChange = getGKey(getParameter("ModeChange"), 0);
		keyMultiply = getGKey(getParameter("Multiply"), 55);
		keyN = getGKey(getParameter("N"), 22);
		keyNonConvert = getGKey(getParameter("NonConvert"), 0);
		keyNumLock = getGKey(getParameter("NumLock"), 0);
		keyNumberSign = getGKey(getParameter("NumberSign"), 0);
		keyNumpad0 = getGKey(getParameter("Numpad0"), 36);
		keyNumpad1 = getGKey(getParameter("Numpad1"), 44);
		keyNumpad2 = getGKey(getParameter("Numpad2"), 45);
		keyNumpad3 = getGKey(getParameter("Numpad3"), 46);
		keyNumpad4 = getGKey(getParameter("Numpad4"), 52);
		keyNumpad5 = getGKey(getParameter("Numpad5"), 53);
		keyNumpad6 = getGKey(getParameter("Numpad6"), 54);
		keyNumpad7 = getGKey(getParameter("Numpad7"), 60);
		keyNumpad8 = getGKey(getParameter("Numpad8"), 61);
		keyNumpad9 = getGKey(getParameter("Numpad9"), 62);
		keyO = getGKey(getParameter("O"), 50);
		keyOpenBracket = getGKey(getParameter("OpenBracket"), 70);
		keyP = getGKey(getParameter("P"), 57);
		keyPageDown = getGKey(getParameter("PageDown"), 0);
		keyPageUp = getGKey(getParameter("PageUp"), 0);
		keyPaste = getGKey(getParameter("Paste"), 0);
		keyPause = getGKey(getParameter("Pause"), 81);
		keyPeriod = getGKey(getParameter("Period"), 37);
		keyPlus = getGKey(getParameter("Plus"), 39);
		keyPrintScreen = getGKey(getParameter("PrintScreen"), 0);
		keyProps = getGKey(getParameter("Props"), 0);
		keyQ = getGKey(getParameter("Q"), 2);
		keyQuote = getGKey(getParameter("Quote"), 0);
		keyQuoteDbl = getGKey(getParameter("QuoteDbl"), 0);
		keyR = getGKey(getParameter("R"), 5);
		keyRight = getGKey(getParameter("Right"), 34);
		keyRightParenthesis = getGKey(getParameter("RightParenthesis"), 64);
		keyS = getGKey(getParameter("S"), 10);
		keyScrollLock = getGKey(getParameter("ScrollLock"), 0);
		keySemicolon = getGKey(getParameter("Semicolon"), 42);
		keySeparator = getGKey(getParameter("Separator"), 0);
		// 4096 lies outside the 1 to 81 range a name can give, so only this default yields it.
		// Naming a key in the Shift parameter replaces it.
		keyShift = getGKey(getParameter("Shift"), 4096);
		keySlash = getGKey(getParameter("Slash"), 63);
		keySpace = getGKey(getParameter("Space"), 30);
		keyStop = getGKey(getParameter("Stop"), 81);
		keySubtract = getGKey(getParameter("Subtract"), 0);
		keyT = getGKey(getParameter("T"), 6);
		keyTab = getGKey(getParameter("Tab"), 29);
		keyU = getGKey(getParameter("U"), 8);
		keyUnderScore = getGKey(getParameter("UnderScore"), 0);
		keyUndo = getGKey(getParameter("Undo"), 0);
		keyUp = getGKey(getParameter("Up"), 32);
		keyV = getGKey(getParameter("V"), 20);
		keyW = getGKey(getParameter("W"), 3);
		keyWindows = getGKey(getParameter("Windows"), 0);
		keyX = getGKey(getParameter("X"), 18);
		keyY = getGKey(getParameter("Y"), 7);
		keyZ = getGKey(getParameter("Z"), 17);

		// Orientation follows the applet's shape.
		landscape = getWidth() > getHeight();
		if (landscape) {
			// If the long side is an exact multiple of area 86's width, that multiple becomes the
			// zoom and the matrix starts at the image origin. Otherwise the zoom comes from area
			// 85's width and the matrix sits at its offset inside area 85. Example: width 300 with
			// area 86 width 100 gives sc = 3 and no offset.
			if (getWidth() % g800.getLayout(86).width == 0) {
				matrixOffset = false;
				sc = getWidth() / g800.getLayout(86).width;
			} else {
				matrixOffset = true;
				sc = getWidth() / g800.getLayout(85).width;
			}
		} else {
			// Portrait compares the height against the areas' widths, since the layout is turned a
			// quarter.
			if (getHeight() % g800.getLayout(86).width == 0) {
				matrixOffset = false;
				sc = getHeight() / g800.getLayout(86).width;
			} else {
				matrixOffset = true;
				sc = getHeight() / g800.getLayout(85).width;
			}
		}
		// Area 85 is measured against itself, so lcdRect always sits at (0, 0) and sets the image
		// size. In portrait, getLayout has already swapped its width and height.
		lcdRect = getLayout(g800, 85, 85, sc, landscape);
		if (matrixOffset) {
			// Offset of area 86 inside area 85, scaled by the same zoom.
			lcdMatrixRect = getLayout(g800, 86, 85, sc, landscape);
		} else {
			// A copy, so the two rectangles stay separate objects.
			lcdMatrixRect = new Rectangle(lcdRect);
		}
		// Square dots of sc pixels each; G800Run reads these for every dot it draws.
		dotHeight = dotWidth = sc;

		screen = createImage(lcdRect.width, lcdRect.height);
		screeng = screen.getGraphics();
		screeng.setColor(lcdBackColor);
		// Fills the whole image once, since G800Run only paints changed dots.
		screeng.fillRect(0, 0, screen.getWidth(this), screen.getHeight(this));

		g800.reset();
		// Each RST vector holds a RET instruction
		g800.write8(0, 0xc9);
		// The seven bytes after each RET, up to the next vector eight bytes on, are zeroed.
		g800.write8(1, 0x00);
		g800.write8(2, 0x00);
		g800.write8(3, 0x00);
		g800.write8(4, 0x00);
		g800.write8(5, 0x00);
		g800.write8(6, 0x00);
		g800.write8(7, 0x00);
		g800.write8(8, 0xc9);
		g800.write8(9, 0x00);
		g800.write8(10, 0x00);
		g800.write8(11, 0x00);
		g800.write8(12, 0x00);
		g800.write8(13, 0x00);
		g800.write8(14, 0x00);
		g800.write8(15, 0x00);
		g800.write8(16, 0xc9);
		g800.write8(17, 0x00);
		g800.write8(18, 0x00);
		g800.write8(19, 0x00);
		g800.write8(20, 0x00);
		g800.write8(21, 0x00);
		g800.write8(22, 0x00);
		g800.write8(23, 0x00);
		g800.write8(24, 0xc9);
		g800.write8(25, 0x00);
		g800.write8(26, 0x00);
		g800.write8(27, 0x00);
		g800.write8(28, 0x00);
		g800.write8(29, 0x00);
		g800.write8(30, 0x00);
		g800.write8(31, 0x00);
		g800.write8(32, 0xc9);
		g800.write8(33, 0x00);
		g800.write8(34, 0x00);
		g800.write8(35, 0x00);
		g800.write8(36, 0x00);
		g800.write8(37, 0x00);
		g800.write8(38, 0x00);
		g800.write8(39, 0x00);
		g800.write8(40, 0xc9);
		g800.write8(41, 0x00);
		g800.write8(42, 0x00);
		g800.write8(43, 0x00);
		g800.write8(44, 0x00);
		g800.write8(45, 0x00);
		g800.write8(46, 0x00);
		g800.write8(47, 0x00);
		g800.write8(48, 0xc9);
		g800.write8(49, 0x00);
		g800.write8(50, 0x00);
		g800.write8(51, 0x00);
		g800.write8(52, 0x00);
		g800.write8(53, 0x00);
		g800.write8(54, 0x00);
		g800.write8(55, 0x00);
		g800.write8(56, 0xc9);
		g800.write8(57, 0x00);
		g800.write8(58, 0x00);
		g800.write8(59, 0x00);
		g800.write8(60, 0x00);
		g800.write8(61, 0x00);
		g800.write8(62, 0x00);
		g800.write8(63, 0x00);
		g800.af.set(0x44);
		g800.bc.set(0x00);
		g800.de.set(0x00);
		g800.hl.set(0x100);
		g800.ix.set(0x7C05);
		g800.iy.set(0x7C03);
		g800.boot();
		g800.write16(0x7ffe, 0x76e3);

		// PROGRAM is a comma-separated list. Each entry is either a file or
		// "archive|member|member...". Each is tried as a local file, then relative to the code
		// base, then as a URL. If an entry fails all three, init logs it and ends here, and no key
		// listener, audio or timer is set up.
		if ((str = getParameter("PROGRAM")) != null) {
			// Entries are split on commas without trimming, so spaces around a comma become part
			// of the name.
			String l[] = str.split(",");
			for (int i = 0; i < l.length; i++) {
				// The bar is escaped because split takes a regular expression, where a bare |
				// would split between every character.
				String n[] = l[i].split("\\|");
				if (n.length == 1) {
					try {
						// Any exception, not only a missing file, moves on to the next form.
						g800.loadFile(n[0]);
					} catch (Exception e) {
						try {
							g800.loadURL(getCodeBase() + n[0]);
						} catch (Exception f) {
							try {
								g800.loadURL(n[0]);
							} catch (Exception g) {
								// Entries loaded before this one stay loaded.
								g800.log("Cannot load " + l[i] + ".");
								return;
							}
						}
					}
				} else {
					// Each member of one archive is loaded on its own, with the same three
					// fallbacks per member. n[0] is the archive name and is not loaded by itself.
					for (int j = 1; j < n.length; j++) {
						try {
							g800.loadZipFile(n[0], n[j]);
						} catch (Exception e) {
							try {
								g800.loadZipURL(getCodeBase() + n[0], n[j]);
							} catch (Exception f) {
								try {
									g800.loadZipURL(n[0], n[j]);
								} catch (Exception g) {
									// The message names the archive and the failing member, not
									// the whole entry.
									g800.log("Cannot load " + n[0] + "|" + n[j] + ".");
									return;
								}
							}
						}
					}
				}
			}
		}
		// Reached only if every program loaded. START is hexadecimal, so 8000 sets pc to 0x8000.
		// Without START, a PROGRAM parameter sets pc to 0x100; with neither, pc stays as boot()
		// left it.
		if ((str = getParameter("START")) != null) {
			g800.pc = Integer.parseInt(str, 16);
		} else if (getParameter("PROGRAM") != null) {
			g800.pc = 0x100;
		}

		// Keys reach the emulator only from here on, and only while the applet has keyboard focus.
		addKeyListener(this);

		// Sound is on only when BUZZER is Y, in either case.
		if ((str = getParameter("BUZZER")) != null && str.equalsIgnoreCase("Y")) {
			try {
				// 44100 Hz, 8-bit, mono, unsigned, little-endian. G800Run writes the emulator's
				// wave bytes to this line unchanged, so they must be in this format.
				AudioFormat audiofmt = new AudioFormat(44100, 8, 1, false, false);
				DataLine.Info audioinfo = new DataLine.Info(SourceDataLine.class, audiofmt);
				this.sound = (SourceDataLine) AudioSystem.getLine(audioinfo);
				this.sound.open(audiofmt);
				this.sound.start();
			} catch (Exception e) {
				g800.log("Cannot open audio.");
				// Returning here leaves the timer unscheduled, so the emulator never runs even
				// though the key listener is already added.
				return;
			}
		}

		// Starts frames at once, then every fr milliseconds. Fixed-rate scheduling catches up
		// after a late tick instead of drifting.
		timer.scheduleAtFixedRate(new G800Run(), 0, fr);

		System.gc();
	}

	/**
	 * Only repaints; the frame task is not started here.
	 */
	public void start() {
		repaint();
	}

	/**
	 * Empty: the timer keeps running while the applet is stopped and ends only in destroy.
	 */
	public void stop() {
	}

	/**
	 * Stops the frame task and closes the audio line.
	 */
	public void destroy() {
		// The null checks cover an init that returned early and a run without audio.
		if (timer != null) {
			timer.cancel();
		}
		if (sound != null) {
			sound.stop();
			sound.close();
		}
	}

	/**
	 * Maps an AWT virtual key code to the emulator code held in the matching field.
	 */
	private int toGKey(int keyCode) {
		switch (keyCode) {
		case KeyEvent.VK_CANCEL:
			return keyCancel;
		case KeyEvent.VK_BACK_SPACE:
			return keyBackSpace;
		case KeyEvent.VK_TAB:
			return keyTab;
		case KeyEvent.VK_ENTER:
			return keyEnter;
		case KeyEvent.VK_CLEAR:
			return keyClear;
		case KeyEvent.VK_SHIFT:
			return keyShift;
		case KeyEvent.VK_CONTROL:
			return keyControl;
		case KeyEvent.VK_ALT:
			return keyAlt;
		case KeyEvent.VK_CAPS_LOCK:
			return keyCapsLock;
		case KeyEvent.VK_KANA:
			return keyKana;
		case KeyEvent.VK_FINAL:
			return keyFinal;
		case KeyEvent.VK_KANJI:
			return keyKanji;
		case KeyEvent.VK_ESCAPE:
			return keyEscape;
		case KeyEvent.VK_NONCONVERT:
			return keyNonConvert;
		case KeyEvent.VK_MODECHANGE:
			return keyModeChange;
		case KeyEvent.VK_SPACE:
			return keySpace;
		case KeyEvent.VK_PAGE_UP:
			return keyPageUp;
		case KeyEvent.VK_PAGE_DOWN:
			return keyPageDown;
		case KeyEvent.VK_END:
			return keyEnd;
		case KeyEvent.VK_HOME:
			return keyHome;
		case KeyEvent.VK_LEFT:
			return keyLeft;
		case KeyEvent.VK_UP:
			return keyUp;
		case KeyEvent.VK_RIGHT:
			return keyRight;
		case KeyEvent.VK_DOWN:
			return keyDown;
		case KeyEvent.VK_COMMA:
			return keyComma;
		case KeyEvent.VK_MINUS:
			return keyMinus;
		case KeyEvent.VK_PERIOD:
			return keyPeriod;
		case KeyEvent.VK_SLASH:
			return keySlash;
		case KeyEvent.VK_0:
			return key0;
		case KeyEvent.VK_1:
			return key1;
		case KeyEvent.VK_2:
			return key2;
		case KeyEvent.VK_3:
			return key3;
		case KeyEvent.VK_4:
			return key4;
		case KeyEvent.VK_5:
			return key5;
		case KeyEvent.VK_6:
			return key6;
		case KeyEvent.VK_7:
			return key7;
		case KeyEvent.VK_8:
			return key8;
		case KeyEvent.VK_9:
			return key9;
		case KeyEvent.VK_SEMICOLON:
			return keySemicolon;
		case KeyEvent.VK_EQUALS:
			return keyEquals;
		case KeyEvent.VK_A:
			return keyA;
		case KeyEvent.VK_B:
			return keyB;
		case KeyEvent.VK_C:
			return keyC;
		case KeyEvent.VK_D:
			return keyD;
		case KeyEvent.VK_E:
			return keyE;
		case KeyEvent.VK_F:
			return keyF;
		case KeyEvent.VK_G:
			return keyG;
		case KeyEvent.VK_H:
			return keyH;
		case KeyEvent.VK_I:
			return keyI;
		case KeyEvent.VK_J:
			return keyJ;
		case KeyEvent.VK_K:
			return keyK;
		case KeyEvent.VK_L:
			return keyL;
		case KeyEvent.VK_M:
			return keyM;
		case KeyEvent.VK_N:
			return keyN;
		case KeyEvent.VK_O:
			return keyO;
		case KeyEvent.VK_P:
			return keyP;
		case KeyEvent.VK_Q:
			return keyQ;
		case KeyEvent.VK_R:
			return keyR;
		case KeyEvent.VK_S:
			return keyS;
		case KeyEvent.VK_T:
			return keyT;
		case KeyEvent.VK_U:
			return keyU;
		case KeyEvent.VK_V:
			return keyV;
		case KeyEvent.VK_W:
			return keyW;
		case KeyEvent.VK_X:
			return keyX;
		case KeyEvent.VK_Y:
			return keyY;
		case KeyEvent.VK_Z:
			return keyZ;
		case KeyEvent.VK_OPEN_BRACKET:
			return keyOpenBracket;
		case KeyEvent.VK_BACK_SLASH:
			return keyBackSlash;
		case KeyEvent.VK_CLOSE_BRACKET:
			return keyCloseBracket;
		case KeyEvent.VK_NUMPAD0:
			return keyNumpad0;
		case KeyEvent.VK_NUMPAD1:
			return keyNumpad1;
		case KeyEvent.VK_NUMPAD2:
			return keyNumpad2;
		case KeyEvent.VK_NUMPAD3:
			return keyNumpad3;
		case KeyEvent.VK_NUMPAD4:
			return keyNumpad4;
		case KeyEvent.VK_NUMPAD5:
			return keyNumpad5;
		case KeyEvent.VK_NUMPAD6:
			return keyNumpad6;
		case KeyEvent.VK_NUMPAD7:
			return keyNumpad7;
		case KeyEvent.VK_NUMPAD8:
			return keyNumpad8;
		case KeyEvent.VK_NUMPAD9:
			return keyNumpad9;
		case KeyEvent.VK_MULTIPLY:
			return keyMultiply;
		case KeyEvent.VK_ADD:
			return keyAdd;
		case KeyEvent.VK_SEPARATER:
			return keySeparator;
		case KeyEvent.VK_SUBTRACT:
			return keySubtract;
		case KeyEvent.VK_DECIMAL:
			return keyDecimal;
		case KeyEvent.VK_DIVIDE:
			return keyDivide;
		case KeyEvent.VK_DELETE:
			return keyDelete;
		case KeyEvent.VK_NUM_LOCK:
			return keyNumLock;
		case KeyEvent.VK_SCROLL_LOCK:
			return keyScrollLock;
		case KeyEvent.VK_F1:
			return keyF1;
		case KeyEvent.VK_F2:
			return keyF2;
		case KeyEvent.VK_F3:
			return keyF3;
		case KeyEvent.VK_F4:
			return keyF4;
		case KeyEvent.VK_F5:
			return keyF5;
		case KeyEvent.VK_F6:
			return keyF6;
		case KeyEvent.VK_F7:
			return keyF7;
		case KeyEvent.VK_F8:
			return keyF8;
		case KeyEvent.VK_F9:
			return keyF9;
		case KeyEvent.VK_F10:
			return keyF10;
		case KeyEvent.VK_F11:
			return keyF11;
		case KeyEvent.VK_F12:
			return keyF12;
		case KeyEvent.VK_F13:
			return keyF13;
		case KeyEvent.VK_F14:
			return keyF14;
		case KeyEvent.VK_F15:
			return keyF15;
		case KeyEvent.VK_F16:
			return keyF16;
		case KeyEvent.VK_F17:
			return keyF17;
		case KeyEvent.VK_F18:
			return keyF18;
		case KeyEvent.VK_F19:
			return keyF19;
		case KeyEvent.VK_F20:
			return keyF20;
		case KeyEvent.VK_F21:
			return keyF21;
		case KeyEvent.VK_F22:
			return keyF22;
		case KeyEvent.VK_F23:
			return keyF23;
		case KeyEvent.VK_F24:
			return keyF24;
		case KeyEvent.VK_PRINTSCREEN:
			return keyPrintScreen;
		case KeyEvent.VK_INSERT:
			return keyInsert;
		case KeyEvent.VK_HELP:
			return keyHelp;
		case KeyEvent.VK_META:
			return keyMeta;
		case KeyEvent.VK_BACK_QUOTE:
			return keyBackQuote;
		case KeyEvent.VK_QUOTE:
			return keyQuote;
		case KeyEvent.VK_KP_UP:
			return keyKpUp;
		case KeyEvent.VK_KP_DOWN:
			return keyKpDown;
		case KeyEvent.VK_KP_LEFT:
			return keyKpLeft;
		case KeyEvent.VK_KP_RIGHT:
			return keyKpRight;
		case KeyEvent.VK_AMPERSAND:
			return keyAmpersand;
		case KeyEvent.VK_ASTERISK:
			return keyAsterisk;
		case KeyEvent.VK_QUOTEDBL:
			return keyQuoteDbl;
		case KeyEvent.VK_GREATER:
			return keyGreater;
		case KeyEvent.VK_BRACELEFT:
			return keyBraceLeft;
		case KeyEvent.VK_BRACERIGHT:
			return keyBraceRight;
		case KeyEvent.VK_AT:
			return keyAt;
		case KeyEvent.VK_COLON:
			return keyColon;
		case KeyEvent.VK_CIRCUMFLEX:
			return keyCircumflex;
		case KeyEvent.VK_DOLLAR:
			return keyDollar;
		case KeyEvent.VK_EURO_SIGN:
			return keyEuroSign;
		case KeyEvent.VK_EXCLAMATION_MARK:
			return keyExclamationMark;
		case KeyEvent.VK_LEFT_PARENTHESIS:
			return keyLeftParenthesis;
		case KeyEvent.VK_NUMBER_SIGN:
			return keyNumberSign;
		case KeyEvent.VK_PLUS:
			return keyPlus;
		case KeyEvent.VK_RIGHT_PARENTHESIS:
			return keyRightParenthesis;
		case KeyEvent.VK_UNDERSCORE:
			return keyUnderScore;
		case KeyEvent.VK_WINDOWS:
			return keyWindows;
		case KeyEvent.VK_FULL_WIDTH:
			return keyFullWidth;
		case KeyEvent.VK_HALF_WIDTH:
			return keyHalfWidth;
		case KeyEvent.VK_KATAKANA:
			return keyKatakana;
		case KeyEvent.VK_HIRAGANA:
			return keyHiragana;
		case KeyEvent.VK_JAPANESE_KATAKANA:
			return keyJapaneseKatakana;
		case KeyEvent.VK_JAPANESE_HIRAGANA:
			return keyJapaneseHiragana;
		case KeyEvent.VK_JAPANESE_ROMAN:
			return keyJapaneseRoman;
		case KeyEvent.VK_KANA_LOCK:
			return keyKanaLock;
		case KeyEvent.VK_STOP:
			return keyStop;
		case KeyEvent.VK_AGAIN:
			return keyAgain;
		case KeyEvent.VK_PROPS:
			return keyProps;
		case KeyEvent.VK_UNDO:
			return keyUndo;
		case KeyEvent.VK_COPY:
			return keyCopy;
		case KeyEvent.VK_FIND:
			return keyFind;
		case KeyEvent.VK_CUT:
			return keyCut;
		case KeyEvent.VK_BEGIN:
			return keyBegin;
		case KeyEvent.VK_PAUSE:
			return keyPause;
		case KeyEvent.VK_LESS:
			return keyLess;
		case KeyEvent.VK_PASTE:
			return keyPaste;
		case KeyEvent.VK_CONTEXT_MENU:
			return keyContextMenu;
		case KeyEvent.VK_INVERTED_EXCLAMATION_MARK:
			return keyInvertedExclamationMark;
		// Keys with no field give 0, which keyPressed and keyReleased pass to the emulator
		// unchanged.
		default:
			return 0;
		}
	}

	/**
	 * Press and release use the same mapping, and the fields do not change after init, so a key's
	 * release code always matches its press code.
	 */
	public void keyPressed(KeyEvent e) {
		g800.keyPress(toGKey(e.getKeyCode()));
	}

	/**
	 * Empty: typed characters are not used, only the key codes from press and release.
	 */
	public void keyTyped(KeyEvent e) {
	}

	public void keyReleased(KeyEvent e) {
		g800.keyRelease(toGKey(e.getKeyCode()));
	}

	/**
	 * Replaces the default update, which clears the area before calling paint. Here repaint just
	 * copies the offscreen image to (0, 0).
	 */
	public void update(Graphics g) {
		g.drawImage(screen, 0, 0, this);
	}
}
