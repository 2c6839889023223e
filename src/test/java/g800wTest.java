/*
 * Runs the g800w applet in a real Frame through a stub that serves each test's parameters and uses
 * the test class path root as both code and document base. The test then presses keys and reads
 * back dot colours. Each test starts one applet, and close disposes of it afterwards.
 */
import static org.junit.Assert.assertEquals;

import java.applet.AppletContext;
import java.applet.AppletStub;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.event.KeyEvent;
import java.awt.image.BufferedImage;
import java.net.URL;

import org.junit.After;
import org.junit.Test;

/**
 * The applet as a page runs it, with the demo program (src/test/resources/demo.asm): a ramp on
 * dot rows 8-15, and dot columns 0-11 of rows 0-7 showing the key lines, SHIFT and ON.
 */
public class g800wTest {

	/**
	 * BACKGROUND is what a dot reads when the test expects no frame to have run.
	 */
	static final int DARK = 0x002211, LIGHT = 0xaaddbb, BACKGROUND = 0xcceebb;

	private g800w applet;
	private Frame frame;

	@SuppressWarnings("removal")
	private void start(final String... parameters) {
		applet = new g800w();
		applet.setStub(new AppletStub() {
			public boolean isActive() {
				return true;
			}

			public URL getDocumentBase() {
				return getCodeBase();
			}

			public URL getCodeBase() {
				return g800wTest.class.getResource("/");
			}

			public String getParameter(String name) {
				// Names match regardless of case, and the value is everything after the '='.
				for (String p : parameters)
					if (p.toUpperCase().startsWith(name.toUpperCase() + "="))
						return p.substring(name.length() + 1);
				return null;
			}

			public AppletContext getAppletContext() {
				return null;
			}

			public void appletResize(int width, int height) {
			}
		});
		frame = new Frame();
		// Two pixels per dot for a 144 × 48 matrix.
		applet.setPreferredSize(new Dimension(288, 96));
		frame.add(applet);
		frame.pack();
		frame.setVisible(true);
		applet.init();
		applet.start();
	}

	@After
	public void close() {
		frame.dispose();
		applet.destroy();
	}

	private void press(int keyCode) {
		applet.dispatchEvent(new KeyEvent(applet, KeyEvent.KEY_PRESSED, 0, 0, keyCode, KeyEvent.CHAR_UNDEFINED));
	}

	// The colour of dot (x, y) on the applet, at 2 pixels a dot, once it is dark or after 2 seconds.
	private int dot(int x, int y) throws InterruptedException {
		BufferedImage image = new BufferedImage(304, 96, BufferedImage.TYPE_INT_RGB);
		int color = 0;
		// An early DARK ends the wait, so a dot that is expected light always takes the full 40
		// polls.
		for (int i = 0; i < 40 && color != DARK; i++) {
			Thread.sleep(50);
			applet.update(image.getGraphics());
			color = image.getRGB(2 * x, 2 * y) & 0xffffff;
		}
		return color;
	}

	@Test
	public void hexProgramRunsFromStartAndPauseIsBreak() throws Exception {
		// 10Eh is past the ramp
		start("PROGRAM=src/test/resources/demo.hex", "START=10E");
		press(KeyEvent.VK_PAUSE);
		// Column 11 shows ON, which PAUSE presses.
		assertEquals(DARK, dot(11, 7));
		assertEquals(LIGHT, dot(1, 8));
	}

	@Test
	public void binaryProgramRunsFrom0x100() throws Exception {
		start("MACHINE=g815", "PROGRAM=src/test/resources/demo.bin");
		assertEquals(DARK, dot(1, 8));
	}

	@Test
	public void zipMember() throws Exception {
		start("MACHINE=e200", "PROGRAM=src/test/resources/demo.zip|demo.bin");
		assertEquals(DARK, dot(1, 8));
	}

	@Test
	public void programFoundThroughCodeBase() throws Exception {
		start("PROGRAM=demo.hex");
		assertEquals(DARK, dot(1, 8));
	}

	@Test
	public void programFoundNowhereRunsNoFrames() throws Exception {
		start("PROGRAM=src/test/resources/demo.zip|nothing.bin");
		assertEquals(BACKGROUND, dot(1, 8));
		close();
		// A list whose first program is missing also leaves the background.
		start("PROGRAM=nothing.hex,demo.hex");
		assertEquals(BACKGROUND, dot(1, 8));
	}

	@Test
	public void keyNameParameterMapsItsKey() throws Exception {
		// M+ is line 5, bit 7
		start("PROGRAM=demo.hex", "Add=M+");
		press(KeyEvent.VK_ADD);
		assertEquals(DARK, dot(5, 7));
	}
}
