/*
 * Represents a certificate object on a token. The constructor reads CKA_VALUE once and parses it
 * as X.509, so the raw bytes and the parsed certificate stay in memory afterwards.
 */
package com.ellaria.token.pkcs11;

import java.io.ByteArrayInputStream;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;

public class P11CertificateObject extends P11Object {

	private byte[] value;
	private X509Certificate x509Certificate;
	
	public static final CkAttributeClass OBJECT_CLASS = new CkAttributeClass(
			CkaTypes2_1.CKA_CLASS, CkoClass.CKO_CERTIFICATE);

	/**
	 * A value that is not a valid X.509 encoding makes construction throw CertificateException.
	 * P11Session turns that into a P11Exception.
	 */
	public P11CertificateObject(P11Session session, int objectHandle,
			String label) throws CertificateException {
		super(session, objectHandle, OBJECT_CLASS, label);
		value = getAttribute(CkaTypes2_1.CKA_VALUE).getByteArray();
		CertificateFactory cf = CertificateFactory.getInstance("X.509");
		x509Certificate = (X509Certificate) cf
				.generateCertificate(new ByteArrayInputStream(value));
	}

	/**
	 * Returns the stored array itself, so caller changes are visible here.
	 */
	public byte[] getEncoded() {
		return value;
	}

	public X509Certificate getCertificate() {
		return x509Certificate;
	}

	public String toString() {
		return "Certificate Object " + getLabel() + " " + getObjectHandle();
	}

}
