/*
 * Stand-in for the web page and browser that host the applet, since browsers no longer run
 * applets and the JDK dropped its appletviewer. It does a host's part and no more:
 *
 *   java -cp target/classes stubs/AppletViewer.java WIDTH HEIGHT NAME=VALUE...
 *
 * makes a g800w with the parameters NAME=VALUE (names match ignoring case), code base and
 * document base the current folder, in a window WIDTH x HEIGHT; calls init() then start() and
 * gives it the keyboard focus; on closing the window calls stop() and destroy().
 */
import java.applet.AppletContext;
import java.applet.AppletStub;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.File;
import java.net.URL;
import java.util.HashMap;

@SuppressWarnings("removal")
public class AppletViewer {

	public static void main(String[] args) throws Exception {
		final HashMap<String, String> parameters = new HashMap<String, String>();
		for (int i = 2; i < args.length; i++) {
			int e = args[i].indexOf('=');
			parameters.put(args[i].substring(0, e).toUpperCase(), args[i].substring(e + 1));
		}
		final URL base = new File(".").getCanonicalFile().toURI().toURL();
		final g800w applet = new g800w();
		applet.setStub(new AppletStub() {
			// This always returns true. In a browser host, an applet is active only between
			// start() and stop().
			public boolean isActive() {
				return true;
			}

			public URL getDocumentBase() {
				return base;
			}

			public URL getCodeBase() {
				return base;
			}

			public String getParameter(String name) {
				return parameters.get(name.toUpperCase());
			}

			// This stub returns no AppletContext, unlike a browser host.
			public AppletContext getAppletContext() {
				return null;
			}

			// Resize requests are ignored here, so the window keeps its first size.
			public void appletResize(int width, int height) {
			}
		});
		final Frame frame = new Frame("g800w");
		applet.setPreferredSize(new Dimension(Integer.parseInt(args[0]), Integer.parseInt(args[1])));
		frame.add(applet);
		frame.pack();
		frame.setResizable(false);
		frame.addWindowListener(new WindowAdapter() {
			public void windowClosing(WindowEvent e) {
				frame.dispose();
				applet.stop();
				applet.destroy();
			}
		});
		frame.setVisible(true);
		applet.init();
		applet.start();
		applet.requestFocus();
	}
}
