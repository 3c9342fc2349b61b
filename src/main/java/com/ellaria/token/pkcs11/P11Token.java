/*
 * Represents the token in one slot, reading its token info once at construction and choosing
 * session flags from it. Sessions opened through openSession carry those flags and a
 * back-reference to this token. Closing goes through closeSession, and safeCloseSession ignores
 * any P11Exception. initialize reinitialises the token, then logs in as security officer on a new
 * session to set the user PIN.
 */
package com.ellaria.token.pkcs11;

import java.util.EnumSet;

public class P11Token {
    private final P11Slot slot;
    private final CkTokenInfo tokenInfo;
    /**
     * Set once in the constructor: serial only for write-protected tokens, serial plus read-write
     * otherwise.
     */
    private EnumSet<P11Session.SESSIONFLAG> openSessionFlags;

    public P11Token(int slotId) {
        this(P11Slot.newInstance(slotId));
    }

    public P11Token(P11Slot slot) {
        super();
        this.slot = slot;
        // A snapshot: later changes on the device show up neither in getTokenInfo nor in the
        // session flags.
        this.tokenInfo = Pkcs11Api.c_getTokenInfo(slot.getSlotId());
        if ((tokenInfo.flags & CkTokenInfo.TOKENINFOFLAG.CKF_WRITE_PROTECTED.bitMask) > 0) {
            this.openSessionFlags = EnumSet.of(P11Session.SESSIONFLAG.CKF_SERIAL_SESSION);
        } else {
            this.openSessionFlags = EnumSet.of(P11Session.SESSIONFLAG.CKF_SERIAL_SESSION,
                    P11Session.SESSIONFLAG.CKF_RW_SESSION);
        }
    }

    @Override
    public String toString() {
        return "P11Token " + tokenInfo;
    }

    public P11Slot getSlot() {
        return slot;
    }

    public P11Session openSession() {
        int sessionHandle = Pkcs11Api.c_openSession(slot.getSlotId(),
                P11Session.getFlagValue(this.openSessionFlags));
        return new P11Session(this, sessionHandle);
    }

    public CkTokenInfo getTokenInfo() {
        return tokenInfo;
    }

    public void safeCloseSession(P11Session session) {
        try {
            this.closeSession(session);
        } catch (P11Exception e) {
        }
    }

    public void closeSession(P11Session session) {
        if (session != null) {
            session.closeSession();
        }
    }

    /**
     * The session is opened after initToken so it works on the freshly initialised token, the
     * security-officer login comes before initPin, and the finally block closes the session even
     * if login or initPin throws.
     */
    public void initialize(String label, char[] password) {
        char[] soPassword = "SO_PASSWORD_PLACEHOLDER".toCharArray();
        slot.initToken(label, soPassword);

        P11Session session = openSession();
        try {
            session.login(true, soPassword);
            session.initPin(password);
        } finally {
            closeSession(session);
        }
    }

    public boolean isTokenPlugged() {
        return this.slot.isPlugged();
    }
}
