/*
 * Tests Signer against a software PKCS12 keystore that keytool makes once for the class. It covers
 * an attached CMS over text, a detached CMS over a given SHA-256 digest, and an alias with no
 * certificate chain. Each signature is checked with Cms.verify.
 */
package com.ellaria.pdi.applet;

import static org.junit.Assert.*;

import java.io.File;
import java.io.FileInputStream;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.security.MessageDigest;

import org.junit.BeforeClass;
import org.junit.Test;

import sun.security.pkcs.PKCS7;

public class SignerTest {

	private static final char[] PASSWORD = "secret".toCharArray();
	private static KeyStore msKeyStore;

	@BeforeClass
	public static void createKeyStore() throws Exception {
		File file = File.createTempFile("signer", ".p12");
		// The empty temp file is removed so that keytool creates the keystore at this path itself;
		// deleteOnExit still removes it when the JVM ends.
		file.delete();
		file.deleteOnExit();
		Cms.keytool("-genkeypair", "-alias", "signer", "-keyalg", "RSA", "-keysize", "2048",
				"-dname", "CN=Jane Signer, O=Ellaria Test", "-validity", "30", "-storetype", "PKCS12",
				"-keystore", file.getPath(), "-storepass", "secret");
		msKeyStore = KeyStore.getInstance("PKCS12");
		// PASSWORD must match the -storepass given to keytool.
		msKeyStore.load(new FileInputStream(file), PASSWORD);
	}

	@Test
	public void signsAttachedCmsHoldingTheText() throws Exception {
		byte[] text = "pay 100 to Bob".getBytes(StandardCharsets.UTF_8);
		Signer.Pkcs7 pkcs7 = new Signer().sign(msKeyStore, "signer", PASSWORD, text, true);

		// Null content makes verify check the signature over the content carried inside the CMS.
		PKCS7 p7 = Cms.verify(pkcs7.getSignature(), null);
		assertArrayEquals(text, p7.getContentInfo().getData());
		// The signed message-digest attribute equals the SHA-256 of the text.
		assertArrayEquals(MessageDigest.getInstance("SHA-256").digest(text), Cms.messageDigest(p7));
		assertEquals(msKeyStore.getCertificate("signer"), pkcs7.getCertificate()[0]);
		assertEquals("Ellaria Test", pkcs7.getIssuer());
		assertEquals("JANE SIGNER", pkcs7.getSubject());
	}

	@Test
	public void signsGivenDigestDetached() throws Exception {
		byte[] data = "document body".getBytes(StandardCharsets.UTF_8);
		byte[] digest = MessageDigest.getInstance("SHA-256").digest(data);
		Signer.Pkcs7 pkcs7 = new Signer().signDetachSignature(msKeyStore, "signer", PASSWORD, digest, true);

		// Verifying against the data, not the digest, shows that the given digest became the
		// message-digest attribute.
		PKCS7 p7 = Cms.verify(pkcs7.getSignature(), data);
		assertNull(p7.getContentInfo().getData());
		assertArrayEquals(digest, Cms.messageDigest(p7));
	}

	@Test
	public void aliasWithoutChainFails() throws Exception {
		try {
			new Signer().sign(msKeyStore, "nobody", PASSWORD, new byte[1], true);
			fail();
		} catch (Exception e) {
			assertTrue(e.getMessage().startsWith("No certificate found"));
		}
	}
}
