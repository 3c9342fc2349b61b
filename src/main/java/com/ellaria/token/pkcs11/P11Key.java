package com.ellaria.token.pkcs11;

import java.security.Key;

/**
 * Base of the key handles on the token. The key material stays on the token, so getEncoded gives
 * null unless a subclass can build an encoding.
 */
public abstract class P11Key extends P11Object implements Key {

	private final CkkType keyType;

	private final int keyLength;

	public P11Key(P11Session session, int objectHandle,
			CkAttributeClass ckAttributeClass, boolean isOnToken,
			CkkType keyType, int keyLength, String label) {
		super(session, objectHandle, ckAttributeClass, label);
		this.keyType = keyType;
		this.keyLength = keyLength;
	}

	/**
	 * The key type's name without its CKK_ prefix, so CKK_RSA gives "RSA".
	 */
	public String getAlgorithm() {
		String name = keyType.name();
		return name.startsWith("CKK_") ? name.substring(4) : name;
	}

	public int getKeyLength() {
		return keyLength;
	}

	public byte[] getEncoded() {
		return null;
	}

	/**
	 * Only a public key has an encoding, in X.509 form.
	 */
	public String getFormat() {
		return isPublic() ? "X.509" : null;
	}

	public boolean isPublic() {
		return false;
	}

	public boolean isPrivate() {
		return false;
	}

}
