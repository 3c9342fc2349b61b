/*
 * Checks behaviour when pdi.ini is absent. Every property read throws a PDIException that names
 * the file. Applet start still reports to the page, with an empty slot list and the error text.
 */
package com.ellaria.pdi.common;

import static org.junit.Assert.*;

import java.util.Arrays;

import org.junit.Test;

import com.ellaria.pdi.applet.TokenApplet;

import netscape.javascript.JSObject;

/**
 * Runs with PDI_HOME naming a folder without pdi.ini.
 */
public class NoConfigTest {

	@Test
	public void missingFileThrowsOnEveryCall() throws Exception {
		// Two rounds check that a second read fails the same way rather than returning a value.
		for (int i = 0; i < 2; i++) {
			try {
				PDITokenConfig.getProperty("P11Lib");
				fail("PDIException expected");
			} catch (PDIException e) {
				assertTrue(e.getMessage(), e.getMessage().contains("pdi.ini"));
			}
		}
		try {
			TokenProperty.P11Lib.getValue();
			fail("PDIException expected");
		} catch (PDIException e) {
			assertTrue(e.getMessage(), e.getMessage().contains("pdi.ini"));
		}
	}

	@Test
	public void appletStartWithoutP11LibGivesNoSlotsAndTheError() throws Exception {
		final String[] call = new String[1];
		JSObject.setWindow(new JSObject() {
			@Override
			public synchronized Object call(String pMethodName, Object... pArgs) {
				call[0] = pMethodName + Arrays.asList(pArgs);
				notifyAll();
				return null;
			}
		});
		TokenApplet applet = new TokenApplet();
		applet.init();
		applet.start();
		JSObject window = JSObject.getWindow(applet);
		synchronized (window) {
			// Waits up to 100 times 100 ms, leaving as soon as the window records a call.
			for (int i = 0; i < 100 && call[0] == null; i++)
				window.wait(100);
		}
		assertEquals("appletInitialized[, TokenApplet start failed : P11 library path could not be located.]", call[0]);
	}
}
