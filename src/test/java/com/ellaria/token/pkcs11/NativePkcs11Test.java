/*
 * Runs the library's whole life in one test: install and initialise, read the driver info, try a
 * second initialisation on the init thread, then finalise.
 */
package com.ellaria.token.pkcs11;

import static org.junit.Assert.*;

import org.junit.Test;

/**
 * Loading, initialising and finalising the library, and its driver info, in a JVM of their own:
 * finalising the module ends it for the whole JVM.
 */
public class NativePkcs11Test {

	@Test
	public void loadsBundledLibraryInitialisesAndFinalises() throws Exception {
		// With the path property cleared, the bundled library is the one loaded.
		System.clearProperty(NativePkcs11.DLL_PATH_PROPERTY);
		NativePkcs11.installLibraryAndinitialize();

		CkInfo info = NativePkcs11.getDriverInfo();
		assertEquals("SoftHSM", info.getManufacturerID());
		assertEquals("Implementation of PKCS11", info.getLibraryDescription());
		assertTrue(info.getCryptokiVersion(), info.getCryptokiVersion().matches("2\\.\\d+"));
		assertTrue(info.getLibraryVersion(), info.getLibraryVersion().matches("\\d+\\.\\d+"));

		// Calling initializePkcs11 again is expected to pass, while a fresh InitThread must report
		// ALREADY_INITIALIZED rather than hang.
		NativePkcs11.initializePkcs11();
		try {
			new NativePkcs11.InitThread().startAndWait();
			fail("a failed C_Initialize must not block");
		} catch (P11Exception e) {
			assertSame(P11Error.CKR_CRYPTOKI_ALREADY_INITIALIZED, e.getError());
		}

		NativePkcs11.installShutdownHook();
		NativePkcs11.finalizePkcs11();
		// Finalisation runs on the init thread, so the test polls for up to 5 s until a call
		// reports NOT_INITIALIZED.
		long end = System.currentTimeMillis() + 5000;
		while (System.currentTimeMillis() < end) {
			try {
				NativePkcs11.getSlotList(true);
				Thread.sleep(20);
			} catch (P11Exception e) {
				assertSame(P11Error.CKR_CRYPTOKI_NOT_INITIALIZED, e.getError());
				return;
			}
		}
		fail("the init thread did not finalise the module");
	}
}
