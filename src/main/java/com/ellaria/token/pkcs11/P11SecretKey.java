/*
 * Secret-key token object typed as javax.crypto.SecretKey, with its object class fixed to
 * CKO_SECRET_KEY.
 */
package com.ellaria.token.pkcs11;

import javax.crypto.SecretKey;

public class P11SecretKey extends P11Key implements SecretKey {

	public static final CkAttributeClass OBJECT_CLASS = new CkAttributeClass(
			CkaTypes2_1.CKA_CLASS, CkoClass.CKO_SECRET_KEY);

	public P11SecretKey(P11Session session, int objectHandle,
			boolean isOnToken, CkkType keyType, int keyLength, String ckaLabel) {
		super(session, objectHandle, OBJECT_CLASS, isOnToken, keyType,
				keyLength, ckaLabel);
	}

	/**
	 * Unlike the other key classes, this description leaves out the label.
	 */
	@Override
	public String toString() {
		StringBuilder b = new StringBuilder();
		b.append("secrect ");
		b.append(getAlgorithm());
		b.append(" Key of length ");
		b.append(getKeyLength());
		return b.toString();
	}

}
