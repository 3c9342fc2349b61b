/*
 * Unchecked exception carrying a PKCS#11 return value and its P11Error. It is built either from a
 * raw code or by wrapping a Java exception under a chosen error.
 */
package com.ellaria.token.pkcs11;

public class P11Exception extends RuntimeException {

	private static final long serialVersionUID = -3005986521282660213L;
	private final long rv;
	private final P11Error error;

	public P11Exception(long rv) {
		// The code is printed in hex without a prefix; for example, 256 gives "100".
		super("Pkcs11(" + hexa(rv) + ", " + P11Error.getError(rv) + ")");
		this.error = P11Error.getError(rv);
		this.rv = rv;
	}

	public P11Exception(P11Error error, Exception e) {
		super(e);
		this.error = error;
		this.rv = error.getLongValue();
	}

	private static String hexa(long nb) {
		return Long.toHexString(nb);
	}

	public long getRv() {
		return rv;
	}

	public P11Error getError() {
		return error;
	}

}
