/*
 * Stand-in for the browser Java plug-in's LiveConnect class (plugin.jar), which no registry
 * serves. A JavaScript object is anything that answers call(). The hosting page (the example host,
 * or a test) hands the page's window object in with setWindow, and getWindow returns it.
 */
package netscape.javascript;

import java.applet.Applet;

public abstract class JSObject {

	private static JSObject msWindow;

	/**
	 * Hands the page's window object to the applets of this host.
	 */
	public static void setWindow(JSObject pWindow) {
		msWindow = pWindow;
	}

	public static JSObject getWindow(Applet pApplet) {
		return msWindow;
	}

	public abstract Object call(String pMethodName, Object... pArgs);
}
