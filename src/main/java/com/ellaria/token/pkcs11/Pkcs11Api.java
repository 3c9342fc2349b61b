/*
 * Declares the native PKCS#11 entry points that the wrapper classes in this package call; each is
 * static and package-private, so code outside the package reaches them only through those
 * wrappers. Slots, sessions and objects are named by plain int IDs and handles. Results come back
 * as Java objects built on the native side, such as P11Slot and CkTokenInfo.
 */
package com.ellaria.token.pkcs11;

public class Pkcs11Api {

	static native void c_initialize();

	static native void c_finalize();

	static native CkInfo c_getInfo();

	/* Slot and token management */

	static native int[] c_getSlotList(boolean tokenPresent);

	/**
	 * The only source of P11Slot instances, since that class's constructor is private.
	 */
	static native P11Slot c_getSlotInfo(int slotId);

	static native CkTokenInfo c_getTokenInfo(int slotId);

	static native void c_initToken(int slotId, String label, char[] soPassword);

	static native void c_initPIN(int sessionHandle, char[] pin);

	static native void c_setPIN(int sessionHandle, char[] oldPin, char[] newPin);

	/* Session management */

	static native int c_openSession(int slotId, int flags);

	static native void c_closeAllSessions(int slotId);

	static native void c_closeSession(int sessionHandle);

	static native void c_login(int sessionHandle, boolean soLogin, char[] pin);

	static native void c_logout(int sessionHandle);

	static native P11SessionInfo c_getSessionInfo(int sessionHandle);

	/* Object Management */

	static native void c_findObjectsInit(int sessionHandle, CkAttribute... attributes);

	/**
	 * Returns up to maxCount object handles per call for a search started by c_findObjectsInit on
	 * the same session, and c_findObjectsFinal ends that search.
	 */
	static native int[] c_findObjects(int sessionHandle, int maxCount);

	static native void c_findObjectsFinal(int sessionHandle);

	static native CkAttribute[] c_getAttributeValue(int sessionHandle, int objectHandle, CkaType... types);

	static native int c_waitForSlotEvent(boolean blocking);

	static native int c_getObjectSize(int sessionHandle, int objectHandle);

	static native void c_setAttributeValue(int sessionHandle, int objectHandle, CkAttribute... attributes);

	static native void c_destroyObject(int sessionHandle, int objectHandle);

	static native int c_createObject(int sessionHandle, CkAttribute... attributes);
}
