/*
 * Wraps one PKCS#11 session handle and builds typed Java objects for what it finds or creates. A
 * search runs C_FindObjectsInit, a single C_FindObjects and C_FindObjectsFinal. Each handle found
 * becomes a key, certificate or generic object based on its class, label, id and token flag.
 * Status checks test the token's plug state before querying the session; login and PIN calls pass
 * the handle straight to Pkcs11Api.
 */
package com.ellaria.token.pkcs11;

import java.security.cert.CertificateException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.EnumSet;
import java.util.List;

public class P11Session {

	/**
	 * Wraps an already open handle without any PKCS#11 call.
	 */
	public P11Session(P11Token token, int sessionHandle) {
		super();
		this.sessionHandle = sessionHandle;
		this.token = token;
	}

	public enum SESSIONFLAG {
		CKF_SERIAL_SESSION(4), CKF_RW_SESSION(2);

		private final int bitMask;

		private SESSIONFLAG(int bitMask) {
			this.bitMask = bitMask;
		}
	};

	/**
	 * Opens a new session on the token's slot. The flags are summed into one mask, so passing both
	 * gives 6.
	 */
	public P11Session(P11Token token, EnumSet<SESSIONFLAG> flags) {
		this.token = token;
		int flag = getFlagValue(flags);
		sessionHandle = Pkcs11Api
				.c_openSession(token.getSlot().getSlotId(), flag);
	}

	private final int sessionHandle;

	private final P11Token token;

	/**
	 * True for the user states, read-only or read/write, and the SO state. An unplugged token and
	 * any query error return false.
	 */
	public boolean isLogged() {
		boolean isTokenPlugged = token.isTokenPlugged();
		if (isTokenPlugged) {
			try {
				P11SessionInfo.State state = Pkcs11Api.c_getSessionInfo(sessionHandle)
						.getState();
				return state == P11SessionInfo.State.RO_USER_FUNCTIONS
						|| state == P11SessionInfo.State.RW_USER_FUNCTIONS
						|| state == P11SessionInfo.State.RW_SO_FUNCTIONS;
			} catch (P11Exception e) {
				return false;
			}
		}
		return false;
	}

	/**
	 * Any C_GetSessionInfo error, such as a closed handle, counts as invalid. An unplugged token
	 * returns false without that call.
	 */
	public boolean isSessionValid() {
		boolean isTokenPlugged = token.isTokenPlugged();
		if (isTokenPlugged) {
			try {
				Pkcs11Api.c_getSessionInfo(sessionHandle);
				return true;
			} catch (P11Exception e) {
				return false;
			}
		}
		return false;
	}

	public int getHandle() {
		return sessionHandle;
	}

	public P11Token getToken() {
		return token;
	}

	public void closeSession() {
		Pkcs11Api.c_closeSession(sessionHandle);
	}

	public void login(boolean securityOfficer, String password) {
		login(securityOfficer, password.toCharArray());
	}

	/**
	 * CKR_USER_ALREADY_LOGGED_IN is ignored, so a repeated login passes. Other failures, such as a
	 * wrong PIN, are rethrown.
	 */
	public void login(boolean securityOfficer, char[] password) {
		try {
			Pkcs11Api.c_login(sessionHandle, securityOfficer, password);
		} catch (P11Exception e) {
			if (e.getError() != P11Error.CKR_USER_ALREADY_LOGGED_IN) {
				throw e;
			}
		}
	}

	public Collection<P11Object> getSessionObjects(
			Collection<CkAttribute> searchAttributes) {
		CkAttribute[] attributeArray = searchAttributes != null ? searchAttributes
				.toArray(new CkAttribute[searchAttributes.size()]) : null;
		return getSessionObjects(attributeArray);
	}

	public Collection<P11Object> getSessionObjects(
			CkAttribute... searchAttributes) {
		// A session allows one search at a time, and it must end with C_FindObjectsFinal. The
		// finally ensures that even when building an object throws.
		Pkcs11Api.c_findObjectsInit(sessionHandle, searchAttributes);
		try {
			// Only one call is made, asking for at most 999 handles.
			int[] handles = Pkcs11Api.c_findObjects(sessionHandle, 999);
			Collection<P11Object> list = new ArrayList<P11Object>(
					handles.length);
			for (int h : handles) {
				P11Object p11Object = getP11Object(h);
				list.add(p11Object);
			}
			return list;
		} finally {
			findObjectsFinal();
		}
	}

	/**
	 * Reads class, label, id and token flag in one call. The casts rely on each element being the
	 * subtype for its requested type.
	 */
	private P11Object getP11Object(int h) {
		CkAttribute[] attributes = getAttributes(h,
				CkaTypes2_1.CKA_CLASS, CkaTypes2_1.CKA_LABEL,
				CkaTypes2_1.CKA_ID, CkaTypes2_1.CKA_TOKEN);
		CkAttributeClass ckAttributeClass = (CkAttributeClass) attributes[0];
		P11Object p11Object = null;
		
		// An object without a valid CKA_LABEL is named by its CKA_ID.
		CkAttribute labelAttribute = attributes[1].isValidAttribute() ? attributes[1]
				: attributes[2];
		String label = labelAttribute.formatValue();
		boolean isOnToken = ((CkAttributeBoolean) attributes[3]).getValue();

		try {

			// Key classes cost two more reads, for key type and modulus length. Unlisted classes
			// get the generic base object.
			switch (ckAttributeClass.getValue()) {
			case CKO_PUBLIC_KEY:
				p11Object = new P11PublicKey(this, h, isOnToken,
						getKeyType(h), getKeyLength(h), label);
				break;
			case CKO_PRIVATE_KEY:
				p11Object = new P11PrivateKey(this, h, isOnToken,
						getKeyType(h), getKeyLength(h), label);
				break;
			case CKO_SECRET_KEY:
				p11Object = new P11SecretKey(this, h, isOnToken,
						getKeyType(h), getKeyLength(h), label);
				break;
			case CKO_CERTIFICATE:
				p11Object = new P11CertificateObject(this, h, label);
				break;
			default:
				p11Object = new P11Object(this, h, ckAttributeClass, label);
				break;
			}
			return p11Object;
		} catch (CertificateException e) {
			throw new P11Exception(P11Error.CKR_OBJECT_HANDLE_INVALID, e);
		}
	}

	CkAttributeClass getAttributeClass(int objectHandle) {
		return (CkAttributeClass) getSingleAttribute(objectHandle,
				CkaTypes2_1.CKA_CLASS);
	}

	/**
	 * The cast expects a char-array attribute. A failed read gives null.
	 */
	String getStringLabel(int objectHandle,CkaType cka) {
		try {
			return ((CkAttributeCharArray) getSingleAttribute(objectHandle,
					cka)).formatValue();
		} catch (P11Exception e) {
			return null;
		}
	}

	/**
	 * The result is the modulus byte count times 8, for example 256 bytes giving 2048. A leading
	 * zero byte would inflate it, and keys without a modulus, such as secret keys, give 0.
	 */
	private int getKeyLength(int objectHandle) {
		byte[] modulus = getSingleAttribute(objectHandle,
				CkaTypes2_1.CKA_MODULUS).getByteArray();
		return modulus == null ? 0 : modulus.length * 8;
	}

	CkAttribute[] getAttributes(int objectHandle, CkaType... attrs) {
		return Pkcs11Api.c_getAttributeValue(sessionHandle,
				objectHandle, attrs);
	}

	public void setAttributes(int objectHandle, CkAttribute... attrs) {
		Pkcs11Api.c_setAttributeValue(sessionHandle,
				objectHandle, attrs);
	}

	private CkAttribute getSingleAttribute(int objectHandle, CkaType cka) {
		CkAttribute[] attributeValues = Pkcs11Api.c_getAttributeValue(
				sessionHandle, objectHandle, cka);
		return attributeValues[0];
	}

	private CkkType getKeyType(int objectHandle) {
		return ((CkAttributeKeyType) getSingleAttribute(
				objectHandle, CkaTypes2_1.CKA_KEY_TYPE)).getKeyType();
	}

	/**
	 * Failures are only printed, so this never throws out of the finally in getSessionObjects.
	 */
	public void findObjectsFinal() {
		try {
			Pkcs11Api.c_findObjectsFinal(sessionHandle);
		} catch (P11Exception e) {
			System.out.println("FindObjectsFinal " + e);
		}
	}

	public P11SessionInfo getSessionInfo() {
		return Pkcs11Api
				.c_getSessionInfo(sessionHandle);
	}

	public void logout() {
		Pkcs11Api.c_logout(sessionHandle);
	}

	public void initPin(char[] password) {
		Pkcs11Api.c_initPIN(sessionHandle, password);
	}

	public void setPIN(char[] oldPin, char[] newPin) {
		Pkcs11Api.c_setPIN(sessionHandle, oldPin, newPin);
	}

	/**
	 * Masks are added, not OR-ed, so a flag passed twice is counted twice. The EnumSet overload
	 * can't hold duplicates.
	 */
	public static int getFlagValue(SESSIONFLAG... flags) {
		int nb = 0;
		for (SESSIONFLAG f : flags) {
			nb += f.bitMask;
		}
		return nb;
	}

	public static int getFlagValue(EnumSet<SESSIONFLAG> flags) {
		int nb = 0;
		for (SESSIONFLAG f : flags) {
			nb += f.bitMask;
		}
		return nb;
	}

	/**
	 * Creates the object in this session, then reads it back through getP11Object to return the
	 * matching typed wrapper.
	 */
	public P11Object createObject(List<CkAttribute> attrList) {
		int h = Pkcs11Api.c_createObject(sessionHandle,
				attrList.toArray(new CkAttribute[attrList.size()]));
		return getP11Object(h);
	}

	public P11Object createObject(CkAttribute... attrs) {
		int h = Pkcs11Api.c_createObject(sessionHandle, attrs);
		return getP11Object(h);
	}
}
