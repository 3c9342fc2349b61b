/*
 * Immutable pair of token objects. Either one may be null, because the constructor does no checks.
 */
package com.ellaria.token.pkcs11;

public class P11KeyPair {

	private final P11Object publicKey;
	private final P11Object privateKey;

	public P11KeyPair(P11Object publicKey, P11Object privateKey) {
		super();
		this.publicKey = publicKey;
		this.privateKey = privateKey;
	}

	public P11Object getPublicKey() {
		return publicKey;
	}

	public P11Object getPrivateKey() {
		return privateKey;
	}

}
