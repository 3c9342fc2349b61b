/*
 * Private-key token object typed as java.security.PrivateKey so it can be passed to JCA APIs. It
 * fixes the object class to CKO_PRIVATE_KEY and adds a description and isPrivate.
 */
package com.ellaria.token.pkcs11;

import java.security.PrivateKey;

public class P11PrivateKey extends P11Key implements PrivateKey {

	public static final CkAttributeClass OBJECT_CLASS = new CkAttributeClass(
			CkaTypes2_1.CKA_CLASS, CkoClass.CKO_PRIVATE_KEY);

	public P11PrivateKey(P11Session session, int objectHandle,
			boolean isOnToken, CkkType keyType, int keyLength, String label) {
		super(session, objectHandle, OBJECT_CLASS, isOnToken, keyType,
				keyLength, label);
	}

	@Override
	public String toString() {
		StringBuilder b = new StringBuilder();
		b.append("private ");
		b.append(getAlgorithm());
		b.append(" Alias:");
		b.append(getLabel());
		b.append(" Key of length ");
		b.append(getKeyLength());
		return b.toString();
	}

	@Override
	public boolean isPrivate() {
		return true;
	}

}
