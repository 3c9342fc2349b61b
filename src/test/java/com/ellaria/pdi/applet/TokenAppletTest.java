/*
 * Drives TokenApplet as a page would, with Page objects in the roles of the window and of each
 * callback, and a background thread that answers PIN dialogs with Page.pin. NAME_ASCENDING makes
 * the tests run a1 to a9 in order, and they depend on that order. a1 finds the slot ids the later
 * tests use, and a4 leaves the demo token logged in for a6 and a7; a7's logout succeeds only
 * because of that login.
 */
package com.ellaria.pdi.applet;

import static org.junit.Assert.*;

import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.cert.X509Certificate;
import java.util.Arrays;
import java.util.Base64;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import com.ellaria.pdi.common.TokenProperty;
import com.ellaria.token.pkcs11.P11Token;

import netscape.javascript.JSObject;
import sun.security.pkcs.PKCS7;

/**
 * Start, signing, logout, token information and certificates through TokenApplet as the page runs
 * it, on the SoftHSM2 tokens that the build makes:
 * "demo" holds a key and certificate, "empty" none; both take the PIN 1234.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class TokenAppletTest {

	private static final Page msWindow = new Page();
	private static TokenApplet msApplet;
	private static int msDemo;
	private static int msEmpty;

	@BeforeClass
	public static void startApplet() {
		// The answering thread starts before the applet so that no PIN dialog is left waiting.
		Page.answerPasswordDialogs();
		JSObject.setWindow(msWindow);
		msApplet = new TokenApplet();
		msApplet.init();
		msApplet.start();
	}

	/**
	 * Sets the PIN the dialog thread will type (null means Cancel) and returns the callback's
	 * newest call; a fresh Page per call keeps earlier outcomes out.
	 */
	private static String sign(int pSlot, String pText, String pPin) throws Exception {
		Page.pin = pPin;
		Page callback = new Page();
		msApplet.sign(pSlot, pText, callback);
		return callback.last();
	}

	private static String base64(String pCall) {
		assertTrue(pCall, pCall.startsWith("onSuccess("));
		// Strips "onSuccess(" and the closing bracket, leaving the base64 CMS.
		return pCall.substring("onSuccess(".length(), pCall.length() - 1);
	}

	@Test
	public void a1_startHandsThePageTheSlotsHoldingAToken() throws Exception {
		String call = msWindow.last();
		assertTrue(call, call.matches("appletInitialized\\(-?\\d+(, -?\\d+)*\\)"));
		// Offset 18 is the length of "appletInitialized(", so what gets split is the slot list,
		// e.g. "3, 7".
		for (String id : call.substring(18, call.length() - 1).split(", ")) {
			String label = new P11Token(Integer.parseInt(id)).getTokenInfo().label;
			if (label.equals("demo"))
				msDemo = Integer.parseInt(id);
			if (label.equals("empty"))
				msEmpty = Integer.parseInt(id);
		}
		// Both labels must have matched a slot.
		assertTrue(msDemo != 0 && msEmpty != 0);
	}

	@Test
	public void a2_logoutBeforeAnyPinFails() throws Exception {
		Page callback = new Page();
		assertFalse(msApplet.logout(msDemo, callback));
		// Nothing has logged in yet, so logout fails with code 3.
		assertEquals("onFailure(Logout error : Token is not logged in[NOT_LOGGEDIN], 3)", callback.last());
	}

	@Test
	public void a3_cancelledPinDialogFails() throws Exception {
		// A null PIN makes the dialog thread press Cancel, which the applet reports with code 1.
		assertEquals("onFailure(Token Access Exception : The password entry was cancelled, 1)", sign(msDemo, "x", null));
	}

	@Test
	public void a4_signsTextWithTheTokenKey() throws Exception {
		PKCS7 p7 = Cms.verify(base64(sign(msDemo, "pay 100 to Bob", "1234")), null);
		assertArrayEquals("pay 100 to Bob".getBytes(StandardCharsets.UTF_8), p7.getContentInfo().getData());
		X509Certificate cert = p7.getCertificates()[0];
		assertEquals("CN=Demo User,O=Ellaria Demo", cert.getSubjectX500Principal().getName());
		// The applet records the signing certificate's serial, as upper-case hex, and the token
		// serial in system properties.
		assertEquals(cert.getSerialNumber().toString(16).toUpperCase(),
				System.getProperty("com.ellaria.pdi.applet.JavascriptOperations.logonCertSerial"));
		assertEquals(new P11Token(msDemo).getTokenInfo().serialNumber,
				System.getProperty("com.ellaria.pdi.applet.JavascriptOperations.logonTokenSerial"));
	}

	@Test
	public void a5_slotWithoutCertificateFails() throws Exception {
		// PIN 1234 logs in to the empty token, but with no certificate on it the failure has code
		// 2.
		assertEquals("onFailure(Login Exception : No certificate was found on this token, 2)", sign(msEmpty, "x", "1234"));
	}

	@Test
	public void a6_signsAGivenDigestDetached() throws Exception {
		byte[] data = "document body".getBytes(StandardCharsets.UTF_8);
		byte[] digest = MessageDigest.getInstance("SHA-256").digest(data);
		Page callback = new Page();
		// The demo token is still logged in from a4, and Page.pin is still 1234 from a5 in case a
		// dialog appears.
		assertTrue(msApplet.signDetachSignature(msDemo, Base64.getEncoder().encodeToString(digest), callback));

		PKCS7 p7 = Cms.verify(base64(callback.last()), data);
		assertNull(p7.getContentInfo().getData());
		assertArrayEquals(digest, Cms.messageDigest(p7));
	}

	@Test
	public void a7_logsOut() throws Exception {
		Page callback = new Page();
		assertTrue(msApplet.logout(msDemo, callback));
		// Success hands back the slot id.
		assertEquals("onSuccess(" + msDemo + ")", callback.last());
	}

	@Test
	public void a8_tellsTokenInformation() throws Exception {
		TokenAccess access = new TokenAccess(TokenProperty.P11Lib.getValue());
		String serial = new P11Token(msDemo).getTokenInfo().serialNumber;
		String info = msDemo + "!demo!" + serial + "!SoftHSM v2";
		assertEquals(info, access.getTokenInformation(msDemo));
		// Padding with !! on both sides lets the first and last entries of the !!-joined list
		// match as whole entries.
		assertTrue(("!!" + access.getTokenInformations() + "!!").contains("!!" + info + "!!"));
		assertEquals(serial, access.getTokenSerial(msDemo));
		assertTrue(access.tokenPresent(msDemo));
		// Slot 12345 is taken to be absent.
		assertFalse(access.tokenPresent(12345));
		assertTrue(Arrays.stream(access.getSlotList()).anyMatch(id -> id == msDemo));
	}

	@Test
	public void a9_findsCertificates() throws Exception {
		// Set in case a certificate lookup asks for the PIN.
		Page.pin = "1234";
		TokenAccess access = new TokenAccess(TokenProperty.P11Lib.getValue());
		CertificateLocation loc = access.getCertificateLocationForSlot(msDemo);
		assertEquals(msDemo, loc.getSlotNumber());
		assertEquals("demo", loc.getContainerName());
		BigInteger serial = loc.getCert().getSerialNumber();
		assertEquals(msDemo, access.getCertificateLocationForSerial(serial.toString(16)).getSlotNumber());
		// A serial that matches no certificate gives null.
		assertNull(access.getCertificateLocationForSerial("1"));
		assertEquals(serial, access.getFirstLogonToken().getCert().getSerialNumber());
	}

	@Test
	public void a9_missingLibraryFails() {
		try {
			// The constructor rejects a path with no file behind it and names the path in the
			// message.
			new TokenAccess("/nonexistent/libmissing.so");
			fail();
		} catch (Exception e) {
			assertEquals("Library /nonexistent/libmissing.so does not exist", e.getMessage());
		}
	}
}
