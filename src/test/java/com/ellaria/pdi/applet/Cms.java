package com.ellaria.pdi.applet;

import static org.junit.Assert.*;

import java.io.File;
import java.util.Base64;

import sun.security.pkcs.PKCS7;
import sun.security.pkcs.PKCS9Attribute;
import sun.security.pkcs.SignerInfo;

/**
 * Test helper: checks a base64 CMS SignedData and makes a software keystore with keytool.
 */
final class Cms {

	/**
	 * Verifies the one signature, over the attached content or else over pContent, and returns
	 * the parsed CMS.
	 */
	static PKCS7 verify(String pB64, byte[] pContent) throws Exception {
		PKCS7 p7 = new PKCS7(Base64.getMimeDecoder().decode(pB64));
		SignerInfo[] signers = p7.verify(pContent);
		assertNotNull("signature does not verify", signers);
		assertEquals(1, signers.length);
		return p7;
	}

	static byte[] messageDigest(PKCS7 p7) throws Exception {
		return (byte[]) p7.getSignerInfos()[0].getAuthenticatedAttributes()
				.getAttributeValue(PKCS9Attribute.MESSAGE_DIGEST_OID);
	}

	static void keytool(String... pArgs) throws Exception {
		String[] cmd = new String[pArgs.length + 1];
		cmd[0] = System.getProperty("java.home") + File.separator + "bin" + File.separator + "keytool";
		System.arraycopy(pArgs, 0, cmd, 1, pArgs.length);
		Process p = new ProcessBuilder(cmd).inheritIO().start();
		assertEquals(0, p.waitFor());
	}
}
