/*
 * Exercises the PKCS#11 wrapper against the SoftHSM2 tokens through the SwiftToken library built
 * into target/native, which is loaded and initialised once for the class. Each test finds the demo
 * token by label, opens its own sessions on it, and logs out and closes them in finally, so a
 * failed assertion does not leave the token logged in for the next test. sessionLifecycle changes
 * the PIN and sets it back so that later tests can still log in with 1234.
 */
package com.ellaria.token.pkcs11;

import static org.junit.Assert.*;

import java.io.File;
import java.math.BigInteger;
import java.security.cert.X509Certificate;
import java.util.Arrays;
import java.util.Collection;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Slots, tokens, sessions, objects, keys and certificates on the SoftHSM2 tokens that the build
 * makes: "demo" holds an RSA key and certificate.
 */
public class P11Test {

	private static final char[] PIN = "1234".toCharArray();
	private static P11Slot msDemo;

	@BeforeClass
	public static void load() throws Exception {
		// The path is relative to the working directory.
		NativePkcs11.installLibrary(new File("target/native/SwiftToken.dll").getAbsolutePath());
		NativePkcs11.initializePkcs11();
		msDemo = slot("demo");
	}

	/**
	 * Returns the first present slot whose token label equals pLabel; if none does, an
	 * AssertionError stops the class.
	 */
	private static P11Slot slot(String pLabel) {
		for (P11Slot s : P11Slot.getSlotList(true))
			if (pLabel.equals(new P11Token(s).getTokenInfo().label))
				return s;
		throw new AssertionError("no token " + pLabel);
	}

	private static boolean isOn(CkTokenInfo pInfo, CkTokenInfo.TOKENINFOFLAG pFlag) {
		return (pInfo.flags & pFlag.bitMask) != 0;
	}

	private static P11Object only(P11Session pSession, CkAttributeClass pClass) {
		Collection<P11Object> found = pSession.getSessionObjects(pClass);
		assertEquals(1, found.size());
		return found.iterator().next();
	}

	@Test
	public void listsSlots() {
		int[] present = NativePkcs11.getSlotList(true);
		// The list of all slots is at least as long as the list of slots with a token present.
		assertTrue(P11Slot.getSlotList(false).length >= present.length);
		P11Slot again = P11Slot.newInstance(msDemo.getSlotId());
		assertEquals(msDemo, again);
		assertTrue(again.isPresent());
		assertTrue(again.isPlugged());
		assertTrue(again.toString().startsWith("Slot:" + msDemo.getSlotId() + "\nDescription:"));
		try {
			// The module answers a slot-event wait with CKR_FUNCTION_NOT_SUPPORTED.
			P11Slot.waitForSlotEvent(true);
			fail();
		} catch (P11Exception e) {
			assertSame(P11Error.CKR_FUNCTION_NOT_SUPPORTED, e.getError());
		}
	}

	@Test
	public void readsTokenInfo() {
		CkTokenInfo info = new P11Token(msDemo.getSlotId()).getTokenInfo();
		assertEquals("SoftHSM project", info.manufacturerID);
		assertTrue(isOn(info, CkTokenInfo.TOKENINFOFLAG.CKF_TOKEN_INITIALIZED));
		assertTrue(isOn(info, CkTokenInfo.TOKENINFOFLAG.CKF_LOGIN_REQUIRED));
		// The native token info text is slot id, label, serial and model joined by !.
		assertEquals(msDemo.getSlotId() + "!demo!" + info.serialNumber + "!" + info.model,
				NativePkcs11.getTokenInfo(msDemo.getSlotId()));
	}

	@Test
	public void initializesAFreeToken() {
		P11Token free = null;
		// Takes the last present slot whose token is not yet initialised; the build must provide
		// one.
		for (P11Slot s : P11Slot.getSlotList(true))
			if (!isOn(new P11Token(s).getTokenInfo(), CkTokenInfo.TOKENINFOFLAG.CKF_TOKEN_INITIALIZED))
				free = new P11Token(s);
		free.initialize("fresh", "1234".toCharArray());

		P11Token token = new P11Token(free.getSlot().getSlotId());
		assertEquals("fresh", token.getTokenInfo().label);
		// initialize also sets the user PIN, so the login with 1234 below succeeds.
		assertTrue(isOn(token.getTokenInfo(), CkTokenInfo.TOKENINFOFLAG.CKF_USER_PIN_INITIALIZED));
		P11Session s = token.openSession();
		s.login(false, "1234");
		s.logout();
		token.closeSession(s);
	}

	@Test
	public void sessionLifecycle() {
		P11Token token = new P11Token(msDemo);
		P11Session rw = token.openSession();
		// Only CKF_SERIAL_SESSION, without CKF_RW_SESSION, so this session is read-only.
		P11Session ro = new P11Session(token, EnumSet.of(P11Session.SESSIONFLAG.CKF_SERIAL_SESSION));
		try {
			rw.login(false, "0000");
			fail();
		} catch (P11Exception e) {
			assertSame(P11Error.CKR_PIN_INCORRECT, e.getError());
		}
		// A wrong PIN leaves the session logged out.
		assertFalse(rw.isLogged());
		rw.login(false, PIN);
		// A second login on an already logged-in token is expected not to throw.
		rw.login(false, PIN);
		assertTrue(rw.isLogged());
		assertTrue(rw.getSessionInfo().isReadWrite());
		// Login state belongs to the token, so the read-only session opened earlier shows
		// RO_USER_FUNCTIONS and counts as logged in.
		assertSame(P11SessionInfo.State.RO_USER_FUNCTIONS, ro.getSessionInfo().getState());
		assertTrue(ro.isLogged());
		rw.setPIN(PIN, "4321".toCharArray());
		// The PIN is set back at once so that later tests still log in with 1234.
		rw.setPIN("4321".toCharArray(), PIN);
		rw.logout();
		// Logging out in one session ends the login for the other session too.
		assertFalse(ro.isLogged());

		token.closeSession(ro);
		assertFalse(ro.isSessionValid());
		// safeCloseSession on an already closed session must not throw.
		token.safeCloseSession(ro);
		assertTrue(rw.isSessionValid());
		token.closeSession(rw);
	}

	@Test
	public void findsCreatesAndDestroysObjects() {
		P11Token token = new P11Token(msDemo);
		P11Session s = token.openSession();
		s.login(false, PIN);
		try {
			Map<Class<?>, P11Object> byClass = new HashMap<Class<?>, P11Object>();
			// A null template finds every object; the map keeps the last object seen for each Java
			// class.
			for (P11Object o : s.getSessionObjects((Collection<CkAttribute>) null))
				byClass.put(o.getClass(), o);
			assertTrue(byClass.containsKey(P11PrivateKey.class));
			assertEquals("demo", only(s, P11CertificateObject.OBJECT_CLASS).getLabel());
			CkAttribute exponent = byClass.get(P11PrivateKey.class).getAttribute(CkaTypes2_1.CKA_PRIVATE_EXPONENT);
			assertFalse(exponent.isValidAttribute());
			// A sensitive attribute is marked invalid and carries the CKR_ATTRIBUTE_SENSITIVE code
			// as its value instead of the key material.
			assertEquals(P11Error.CKR_ATTRIBUTE_SENSITIVE.getIntValue(), exponent.getValue());

			// CKA_TOKEN false makes these session objects, which go away when the session closes.
			P11Object data = s.createObject(new CkAttributeClass(CkoClass.CKO_DATA),
					CkAttribute.newCkAttributeBoolean(CkaTypes2_1.CKA_TOKEN, false),
					CkAttribute.newCkAttributeCharArray(CkaTypes2_1.CKA_LABEL, "note".toCharArray()),
					CkAttribute.newCkAttributeByteArray(CkaTypes2_1.CKA_VALUE, new byte[] { 1, 2, 3 }));
			// A data object gets no specialised wrapper class.
			assertSame(P11Object.class, data.getClass());
			data.setAttributes(CkAttribute.newCkAttributeCharArray(CkaTypes2_1.CKA_LABEL, "memo".toCharArray()));
			assertEquals("memo", data.getStringAttribute(CkaTypes2_1.CKA_LABEL));
			assertArrayEquals(new byte[] { 1, 2, 3 }, data.getAttribute(CkaTypes2_1.CKA_VALUE).getByteArray());

			P11Object secret = s.createObject(new CkAttributeClass(CkoClass.CKO_SECRET_KEY),
					new CkAttributeKeyType(CkkType2_1.CKK_AES),
					CkAttribute.newCkAttributeBoolean(CkaTypes2_1.CKA_TOKEN, false),
					CkAttribute.newCkAttributeByteArray(CkaTypes2_1.CKA_VALUE, new byte[16]));
			// The expected text is what toString gives for a secret key built from CKA_VALUE
			// alone, with length 0.
			assertEquals("secrect AES Key of length 0", secret.toString());

			NativePkcs11.destroyObject(s.getHandle(), data.getObjectHandle());
			// Reading an attribute of the destroyed object gives null.
			assertNull(data.getStringAttribute(CkaTypes2_1.CKA_LABEL));
		} finally {
			s.logout();
			token.closeSession(s);
		}
	}

	@Test
	public void publicKeyMatchesCertificate() throws Exception {
		P11Token token = new P11Token(msDemo);
		P11Session s = token.openSession();
		s.login(false, PIN);
		try {
			P11PublicKey pub = (P11PublicKey) only(s, P11PublicKey.PUBLIC_ATTRIBUTE_CLASS);
			P11PrivateKey priv = (P11PrivateKey) only(s, P11PrivateKey.OBJECT_CLASS);
			X509Certificate cert = only(s, P11CertificateObject.OBJECT_CLASS).getCertificate();
			assertEquals("CN=Demo User,O=Ellaria Demo", cert.getSubjectX500Principal().getName());
			assertEquals(2048, pub.getModulus().bitLength());
			assertEquals(BigInteger.valueOf(65537), pub.getPublicExponent());
			// The token's public key encodes to the same X.509 bytes as the key in the
			// certificate.
			assertArrayEquals(cert.getPublicKey().getEncoded(), pub.getEncoded());
			assertEquals("public RSA Alias:demo Key of length 2048", pub.toString());
			assertTrue(priv.toString(), priv.toString().matches("private RSA Alias:.* Key of length 2048"));
			assertTrue(pub.isPublic());
			assertTrue(priv.isPrivate());

			P11Object copy = s.createObject(P11PublicKey.PUBLIC_ATTRIBUTE_CLASS,
					new CkAttributeKeyType(CkkType2_1.CKK_RSA),
					CkAttribute.newCkAttributeBoolean(CkaTypes2_1.CKA_TOKEN, false),
					pub.getAttribute(CkaTypes2_1.CKA_MODULUS), pub.getAttribute(CkaTypes2_1.CKA_PUBLIC_EXPONENT));
			assertNotEquals(pub.getObjectHandle(), copy.getObjectHandle());
			// The copy has a new handle yet equals the original, so equality and hashing do not
			// rest on the handle.
			assertTrue(new HashSet<P11Object>(Arrays.asList(pub)).contains(copy));
		} finally {
			s.logout();
			token.closeSession(s);
		}
	}
}
