/*
 * Base handle to a token object, bound to the session whose handle is used for every attribute
 * read and write. Attributes are fetched from Pkcs11Api on each call rather than cached here.
 */
package com.ellaria.token.pkcs11;

import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;

public class P11Object {

	private final P11Session session;

	private final int objectHandle;

	private CkAttributeClass ckAttributeClass;

	private String label;

	public P11Object(P11Session session, int objectHandle,
			CkAttributeClass ckAttributeClass, String label) {
		this.objectHandle = objectHandle;
		this.session = session;
		this.ckAttributeClass = ckAttributeClass;
		this.label = label;
	}

	public String getLabel() {
		return label;
	}

	public P11Session getSession() {
		return session;
	}

	public int getObjectHandle() {
		return objectHandle;
	}

	public CkAttributeClass getCkAttributeClass() {
		return ckAttributeClass;
	}

	public CkoClass getCkaClass() {
		return ckAttributeClass.getValue();
	}

	public CkAttribute[] getAttributes(CkaType... attrs) {
		return Pkcs11Api.c_getAttributeValue(session.getHandle(),
				objectHandle, attrs);
	}

	public void setAttributes(CkAttribute... attrs) {
		Pkcs11Api.c_setAttributeValue(session.getHandle(),
				objectHandle, attrs);
	}
	
	/**
	 * Requests a single attribute and returns the first element of the result.
	 */
	public CkAttribute getAttribute(CkaType attr) {
		CkAttribute[] attributeValues = Pkcs11Api.c_getAttributeValue(
				session.getHandle(), objectHandle, attr);
		return attributeValues[0];
	}

	/**
	 * Any P11Exception, such as an attribute the object lacks or keeps sensitive, yields null.
	 */
	public String getStringAttribute(CkaType type) {
		try {
			CkAttribute attribute = getAttribute(type);
			return attribute.formatValue();
		} catch (P11Exception e) {
			return null;
		}
	}

	/**
	 * Overridden by P11CertificateObject. Classes that don't override it report that the object is
	 * not a certificate.
	 */
	public X509Certificate getCertificate() throws CertificateException {
		throw new CertificateException("Not a certificate");
	}

	@Override
	public String toString() {
		return "P11Object " + objectHandle;
	}

	/**
	 * Identity is the handle and the exact runtime class. The session is not compared, so equal
	 * handle numbers from different sessions are equal.
	 */
	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime * result + objectHandle;
		return result;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (getClass() != obj.getClass())
			return false;
		P11Object other = (P11Object) obj;
		if (objectHandle != other.objectHandle)
			return false;
		return true;
	}

}
