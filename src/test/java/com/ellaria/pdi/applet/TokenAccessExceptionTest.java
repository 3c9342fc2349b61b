/*
 * Checks how TokenAccessException picks its ErrorCode and message. A PKCS#11 return code found in
 * the text of a nested cause gives a fixed code and message; anything else gives UNKNOWN with the
 * cause's own message.
 */
package com.ellaria.pdi.applet;

import static org.junit.Assert.*;

import java.io.IOException;

import org.junit.Test;

import com.ellaria.pdi.applet.TokenAccessException.ErrorCode;

public class TokenAccessExceptionTest {

	private static void assertMaps(String pCauseText, ErrorCode pCode, String pMessage) {
		// The code sits in a cause two levels down, so the mapping must walk the cause chain.
		TokenAccessException e = new TokenAccessException(
				new RuntimeException("outer", new IOException("token says " + pCauseText)));
		assertEquals(pCode, e.getError());
		assertEquals(pMessage, e.getMessage());
	}

	@Test
	public void mapsPkcs11ErrorsAnywhereInTheCauseChain() {
		assertMaps("CKR_PIN_INCORRECT", ErrorCode.PASSWORD_INCORRECT, "The token password is incorrect");
		assertMaps("CKR_PIN_LOCKED", ErrorCode.INITIALIZE, "The token password is locked");
		assertMaps("CKR_FUNCTION_CANCELED", ErrorCode.CANCELLED, "The password entry was cancelled");
	}

	@Test
	public void otherErrorsAreUnknownWithTheirOwnMessage() {
		TokenAccessException e = new TokenAccessException(new IOException("disk full"));
		assertEquals(ErrorCode.UNKNOWN, e.getError());
		assertEquals("disk full", e.getMessage());
	}
}
