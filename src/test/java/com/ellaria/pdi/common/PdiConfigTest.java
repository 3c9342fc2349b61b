/*
 * Checks how the test pdi.ini is read and how PDIException fills its message placeholders.
 */
package com.ellaria.pdi.common;

import static org.junit.Assert.*;

import java.util.ArrayList;
import java.util.Arrays;

import org.junit.Test;

public class PdiConfigTest {

	@Test
	public void readsKeyValueLinesAndSkipsOthers() throws Exception {
		String lib = TokenProperty.P11Lib.getValue();
		// The value read has no leading space.
		assertTrue(lib, lib.endsWith("libsofthsm2.so") && !lib.startsWith(" "));
		assertEquals(lib, PDITokenConfig.getProperty("P11Lib"));
		assertNull(PDITokenConfig.getProperty("Mode"));
		assertNull(PDITokenConfig.getProperty("Empty"));
		assertNull(PDITokenConfig.getProperty("# test settings: the lines below P11Lib are skipped"));
	}

	@Test
	public void fillsPlaceholdersAndKeepsUnknownOnes() {
		Exception cause = new IllegalStateException("boom");
		PDIException e = new PDIException("E1", "Key {0} in {x} missing {5} {1", new ArrayList<String>(Arrays.asList("A")), cause);
		assertEquals("E1", e.getExceptionCode());
		assertNotNull(e.getDate());
		// Only {0} is filled, from the one-element list; {x}, the out-of-range {5} and the
		// unclosed {1 stay as written, and the cause follows after a newline and an arrow.
		assertEquals("Key A in {x} missing {5} {1\n --> java.lang.IllegalStateException: boom", e.toString());
		assertEquals("no {0} here", new PDIException("no {0} here").toString());
	}
}
