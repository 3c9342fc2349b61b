package com.ellaria.pdi.applet;

import netscape.javascript.JSObject;

/**
 * Methods invoked by java script.
 * 
 * Method semantics:
 *  Client calls method, object returns immediately. Return from java script method
 *  May or may not contain information for client.
 *  Object calls back to client via java script callbacks.
 *  Client must have provided references to java script callbacks (onSuccess onFailure)
 *
 */
public interface JavascriptApi {
	
	/**
	 * Signs data with signer accessible through pSlot
	 * The slot value is intended to encapsulate any information required by the signer 
	 * to access the appropriate certificate.
	 * 
	 * @param pSlot
	 * @param pData
	 * @param pCallback
	 * @return true - if operation successfully invoked.
	 */
	public boolean sign(int pSlot, final String pData, final JSObject pCallback);
	
	/**
	 * Signs pre-digested data with signer accessible through pSlot
	 * The slot value is intended to encapsulate any information required by the signer 
	 * to access the appropriate certificate.
	 * 
	 * @param pSlot
	 * @param pDigest
	 * @param pCallback
	 * @return true - if operation successfully invoked.
	 */
	public boolean signDetachSignature(int pSlot, final String pDigest, final JSObject pCallback);
	
	/**
	 * Logout from slot
	 * @param pSlot
	 * @param pCallback
	 * @return true - if operation successfully invoked.
	 */
	public boolean logout(int pSlot, final JSObject pCallback);
}
