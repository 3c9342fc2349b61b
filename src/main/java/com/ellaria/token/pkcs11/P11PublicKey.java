/*
 * Public key on a token exposed as java.security.PublicKey. Modulus and exponent are read on the
 * first call to getEncoded, getModulus or getPublicExponent, then kept along with the X.509
 * encoding produced by the JCA RSA KeyFactory. equals and hashCode both use that encoding.
 */
package com.ellaria.token.pkcs11;

import java.math.BigInteger;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.ProviderException;
import java.security.PublicKey;
import java.security.spec.RSAPublicKeySpec;
import java.util.Arrays;

public class P11PublicKey extends P11Key implements PublicKey {

	private byte[] encoded;
	private BigInteger modulus;
	private BigInteger exponent;

	public static final CkAttributeClass PUBLIC_ATTRIBUTE_CLASS = new CkAttributeClass(
			CkaTypes2_1.CKA_CLASS, CkoClass.CKO_PUBLIC_KEY);

	public P11PublicKey(P11Session session, int objectHandle,
			boolean isOnToken, CkkType keyType, int keyLength, String label) {
		super(session, objectHandle, PUBLIC_ATTRIBUTE_CLASS, isOnToken,
				keyType, keyLength, label);

	}

	/**
	 * Compares the encoded form with any PublicKey, so it can match keys from other providers.
	 * hashCode comes from the encoded form too, so equal keys hash alike.
	 */
	@Override
	public boolean equals(Object obj) {
		if (obj instanceof PublicKey) {
			if (Arrays
					.equals(((PublicKey) obj).getEncoded(), this.getEncoded()))
				return true;
		}
		return false;
	}

	@Override
	public int hashCode() {
		return Arrays.hashCode(getEncoded());
	}

	@Override
	public String toString() {
		StringBuilder b = new StringBuilder();
		b.append("public ");
		b.append(getAlgorithm());
		b.append(" Alias:");
		b.append(getLabel());
		b.append(" Key of length ");
		b.append(getKeyLength());
		return b.toString();
	}

	@Override
	public byte[] getEncoded() {
		lazyInitialize();
		return encoded;
	}

	/**
	 * encoded stays null until every step succeeds, so a failed attempt is retried on the next
	 * call. The key is always built as RSA, whatever keyType was given.
	 */
	private void lazyInitialize() {
		if (encoded == null) {
			CkAttribute[] attributes = getAttributes(CkaTypes2_1.CKA_MODULUS,
					CkaTypes2_1.CKA_PUBLIC_EXPONENT);
			// PKCS#11 gives big integers unsigned, so the bytes are read as a positive number.
			modulus = new BigInteger(1, attributes[0].getByteArray());
			exponent = new BigInteger(1, attributes[1].getByteArray());
			try {
				encoded = KeyFactory.getInstance("RSA")
						.generatePublic(new RSAPublicKeySpec(modulus, exponent)).getEncoded();
			} catch (GeneralSecurityException e) {
				// Wrapped as the unchecked ProviderException, because getEncoded can't declare
				// checked exceptions.
				throw new ProviderException(e);
			}
		}
	}

	public BigInteger getModulus() {
		lazyInitialize();
		return modulus;
	}

	public BigInteger getPublicExponent() {
		lazyInitialize();
		return exponent;
	}

	@Override
	public boolean isPublic() {
		return true;
	}

}
