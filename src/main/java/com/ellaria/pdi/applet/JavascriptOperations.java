/*
 * Carries out the JavaScript signing and logout requests against a token and reports each outcome
 * through the caller's onSuccess or onFailure callback. Each sign method first looks up the slot's
 * certificate location, then creates a provider for that slot, and then signs with a keystore
 * built by TokenAccess. A successful signature records the signing certificate serial and the
 * token serial in system properties. The provider is destroyed in a finally block on every exit.
 */
package com.ellaria.pdi.applet;

import java.util.Base64;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.security.auth.login.LoginException;

import netscape.javascript.JSObject;

/**
 * This class contains all the methods called by the javascript
 */
public class JavascriptOperations implements JavascriptApi {
	
	private final static Logger msLogger = Logger.getLogger("global");
	
	/**
	 * System property holding the certificate serial number used by last successful sign operation. (hex)
	 */
	private static final String LOGON_CERT_SN = "com.ellaria.pdi.applet.JavascriptOperations.logonCertSerial";
	/**
	 * System property holding the token serial used by last successful sign operation.
	 */
	private static final String LOGON_TOKEN_SN = "com.ellaria.pdi.applet.JavascriptOperations.logonTokenSerial";
	
	
	/**
	 * Supplies slot lookup, the provider lifecycle, keystores, token serials and logout for every
	 * request.
	 */
	private final TokenAccess mTokenAccess;

	/**
	 * 
	 * @param pTokenAccess encapsulates containers and slots.
	 */
	public JavascriptOperations(final TokenAccess pTokenAccess) {
		mTokenAccess = pTokenAccess;
	}


	/**
	 * Returns true only after onSuccess has been called; any exception leads to onFailure with an
	 * error-code ordinal and a false return.
	 */
	@Override
	public boolean sign(int pSlot, final String pData, final JSObject pCallback) {
		
		try {
			msLogger.info("sign+ slot # " + pSlot);
			
			Signer s = new Signer();

			CertificateLocation loc = mTokenAccess.getCertificateLocationForSlot(pSlot);
			
			// A missing location is raised as a LoginException, so the client receives the
			// PASSWORD_INCORRECT ordinal rather than UNKNOWN.
			if (loc == null) {
				throw new LoginException(TokenAccess.getStringResources().getProperty("incorrectToken"));				
			}
			//creates a provider for the requested slot.
			mTokenAccess.createProviderForSlot(pSlot, null);
			// Passing true yields an attached CMS message that also contains the bytes of pData.
			final Signer.Pkcs7 pkcs7 = s.sign(mTokenAccess.createKeystore(), loc.getContainerName(), pData, true);

			// Stored as uppercase hex from the first chain certificate, so serial 255 becomes
			// "FF"; it is only written after a successful signature.
			System.setProperty(LOGON_CERT_SN, pkcs7.getCertificate()[0].getSerialNumber().toString(16).toUpperCase());
			// Set to an empty string when the serial lookup fails.
			System.setProperty(LOGON_TOKEN_SN, getTokenSerial(pSlot));
			
			pCallback.call("onSuccess", pkcs7.getSignature());
			
			return true;
		} catch (final LoginException e) {
			// Unlike the other branches, login failures are not logged.
			pCallback.call("onFailure", "Login Exception : " + e.getMessage(), TokenAccessException.ErrorCode.PASSWORD_INCORRECT.ordinal());
		} catch (final TokenAccessException e) {
			msLogger.log(Level.WARNING, e.getMessage(), e);
			pCallback.call("onFailure", "Token Access Exception : " + e.getMessage(), e.getError().ordinal());
		} catch (final Exception e) {
			msLogger.log(Level.WARNING, e.getMessage(), e);
			pCallback.call("onFailure", "Exception : " + e.getMessage(), TokenAccessException.ErrorCode.UNKNOWN.ordinal());
		} finally {
			// Also runs when the location lookup failed before any provider was created.
			mTokenAccess.destroyProvider();
			msLogger.info("sign-");
		}

		return false;
	}
	
	@Override
	public boolean signDetachSignature(int pSlot, final String pDigest, final JSObject pCallback) {
		
		try {
			msLogger.info("signDetachSignature+ slot # " + pSlot);

			Signer s = new Signer();

			CertificateLocation loc = mTokenAccess.getCertificateLocationForSlot(pSlot);

			if (loc == null) {
				throw new LoginException(TokenAccess.getStringResources().getProperty("incorrectToken"));
			}

			mTokenAccess.createProviderForSlot(pSlot, null);

			// Malformed Base64 is caught by the generic handler below and reported with the
			// UNKNOWN ordinal.
			byte[] pDigestToSign = decodeBase64(pDigest);

			// The decoded bytes are used unchanged as the message-digest attribute, which Signer
			// labels SHA-256, and the result is always detached.
			final Signer.Pkcs7 pkcs7 = s.signDetachSignature(mTokenAccess.createKeystore(), loc.getContainerName(), pDigestToSign, true);

			System.setProperty(LOGON_CERT_SN, pkcs7.getCertificate()[0].getSerialNumber().toString(16).toUpperCase());
			System.setProperty(LOGON_TOKEN_SN, getTokenSerial(pSlot));

			pCallback.call("onSuccess", pkcs7.getSignature());

			return true;
		} catch (final LoginException e) {
			pCallback.call("onFailure", "Detached Signature Login Exception : " + e.getMessage(), TokenAccessException.ErrorCode.PASSWORD_INCORRECT.ordinal());
		} catch (final TokenAccessException e) {
			msLogger.log(Level.WARNING, e.getMessage(), e);
			pCallback.call("onFailure", "Detached Signature Token Access Exception : " + e.getMessage(), e.getError().ordinal());
		} catch (final Exception e) {
			msLogger.log(Level.WARNING, e.getMessage(), e);
			pCallback.call("onFailure", "Detached Signature Exception : " + e.getMessage(), TokenAccessException.ErrorCode.UNKNOWN.ordinal());
		} finally {
			mTokenAccess.destroyProvider();
			msLogger.info("signDetachSignature-");
		}

		return false;
	}

	@Override
	public boolean logout(int pSlot, final JSObject pCallback) {
		boolean rc = false;
		try {
			// For example, slot 3 gives "3", which is also the value sent to onSuccess.
			final String sId = String.format("%d", pSlot);
			msLogger.info("logout+ slot # " + sId);
			// onSuccess is called even when this returns false; only an exception triggers
			// onFailure.
			rc = mTokenAccess.logout(pSlot);
			pCallback.call("onSuccess", sId);
		} 
		catch (final Exception e) {
			msLogger.log(Level.WARNING, e.getMessage(), e);
			pCallback.call("onFailure", "Logout error : " + e.getMessage(), TokenAccessException.ErrorCode.UNKNOWN.ordinal());					
		}
		msLogger.info("logout-");

		return rc;
	}
	
	/**
	 * Never throws: on any error it logs a warning and returns "".
	 */
	public String getTokenSerial(final int pSlotNumber) {
		try {
			return mTokenAccess.getTokenSerial(pSlotNumber);
		}
		catch(final Exception xerr) {
			msLogger.warning("getTokenSerial error: " + xerr);
		}
		return "";
	}
	
	private static byte[] decodeBase64(final String in) {
		byte[] rc = null;
		try {
			// The MIME decoder skips line separators, so line-wrapped Base64 input is accepted.
			rc = Base64.getMimeDecoder().decode(in);
		} catch(final IllegalArgumentException xerr) {
			msLogger.severe(String.format("JavascriptOperations.synchroDetachedSign base64 decoding error: " + xerr));
			// Logged here and then rethrown so the caller's error handling still applies.
			throw xerr;
		}
		return rc;
	}
}
