package com.ellaria.pdi.common;

import static org.junit.Assert.*;

import org.junit.Test;

/**
 * Runs with PDI_HOME naming a folder without pdi.ini.
 */
public class NoConfigTest {

	@Test
	public void missingFileThrowsOrGivesNoValue() throws Exception {
		try {
			PDITokenConfig.getProperty("P11Lib");
			fail("PDIException expected");
		} catch (PDIException e) {
			assertTrue(e.getMessage(), e.getMessage().contains("pdi.ini"));
		}
		assertNull(TokenProperty.P11Lib.getValue());
	}
}
