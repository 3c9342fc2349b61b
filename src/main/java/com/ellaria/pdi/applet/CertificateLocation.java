/*
 * Holds a certificate together with the token container name and slot number where it was found;
 * all three values are set in the constructor and only read afterwards.
 */
package com.ellaria.pdi.applet;

import java.security.cert.X509Certificate;

/**
 * Represents a location of a certificate within the token.
 * 
 * {@link TokenAccess}
 *
 */
public class CertificateLocation {
	
	private X509Certificate mCert;
	/**
	 * JavascriptOperations passes this name to Signer as the keystore alias.
	 */
	private String mContainerName;
	private int mSlotNumber;
	
	public CertificateLocation(final X509Certificate pCert, final String pContainerName, final int pSlotNumber) {
		mCert = pCert;
		mContainerName = pContainerName;
		mSlotNumber = pSlotNumber;
	}

	public X509Certificate getCert() {
		return mCert;
	}
	
	public String getContainerName() {
		return mContainerName;
	}
	
	public int getSlotNumber() {
		return mSlotNumber;
	}
}
