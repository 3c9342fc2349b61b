package com.ellaria.pdi.applet;

import static org.junit.Assert.*;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.swing.AbstractButton;
import javax.swing.JDialog;
import javax.swing.JPasswordField;
import javax.swing.SwingUtilities;

import netscape.javascript.JSObject;

/**
 * Test helper: a page object that records the calls it receives, and a user who answers the
 * applet's "Password" dialog with pin (or presses Cancel while pin is null).
 */
public class Page extends JSObject {

	static volatile String pin;

	private final List<String> mCalls = new ArrayList<String>();

	@Override
	public synchronized Object call(String pMethodName, Object... pArgs) {
		String args = Arrays.toString(pArgs);
		mCalls.add(pMethodName + "(" + args.substring(1, args.length() - 1) + ")");
		notifyAll();
		return null;
	}

	/**
	 * The newest call, waiting up to 10 s for the first one.
	 */
	synchronized String last() throws InterruptedException {
		long end = System.currentTimeMillis() + 10000;
		while (mCalls.isEmpty() && System.currentTimeMillis() < end)
			wait(100);
		assertFalse("no call", mCalls.isEmpty());
		return mCalls.get(mCalls.size() - 1);
	}

	static void answerPasswordDialogs() {
		Thread user = new Thread() {
			@Override
			public void run() {
				// answers a dialog seen showing on the previous pass too: JOptionPane takes back a choice
				// made before its "shown" event has run
				Window waiting = null;
				while (true) try {
					Window showing = null;
					for (Window w : Window.getWindows())
						if (w.isShowing() && w instanceof JDialog && "Password".equals(((JDialog) w).getTitle()))
							showing = w;
					final Window w = showing;
					if (w != null && w == waiting)
						SwingUtilities.invokeAndWait(new Runnable() {
							public void run() {
								String answer = pin;
								if (answer != null)
									find(w, JPasswordField.class, null).setText(answer);
								find(w, AbstractButton.class, answer != null ? "OK" : "Cancel").doClick();
							}
						});
					waiting = w;
					Thread.sleep(100);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		};
		user.setDaemon(true);
		user.start();
	}

	static <T> T find(Container pParent, Class<T> pType, String pText) {
		for (Component c : pParent.getComponents()) {
			if (pType.isInstance(c) && (pText == null || pText.equals(((AbstractButton) c).getText())))
				return pType.cast(c);
			if (c instanceof Container) {
				T found = find((Container) c, pType, pText);
				if (found != null)
					return found;
			}
		}
		return null;
	}
}
