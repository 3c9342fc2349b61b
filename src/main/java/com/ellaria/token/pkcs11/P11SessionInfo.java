/*
 * Immutable snapshot of a session's state, read/write flag and device error, built from raw codes
 * or from already decoded values.
 */
package com.ellaria.token.pkcs11;

public class P11SessionInfo {
	private final State state;
	private final boolean isReadWrite;
	private final long deviceError;

	/**
	 * Constants follow the PKCS#11 CKS_ codes 0 to 4, since the int constructor maps a code by
	 * ordinal.
	 */
	public enum State {
		RO_PUBLIC_SESSION, RO_USER_FUNCTIONS, RW_PUBLIC_SESSION, RW_USER_FUNCTIONS, RW_SO_FUNCTIONS,
	};

	public P11SessionInfo(final int state, final int flags, final long deviceError) {
		// A code outside 0 to 4 throws ArrayIndexOutOfBoundsException.
		this.state = State.values()[state];
		// bit 2 of the session flags marks a read/write session
		isReadWrite = (flags & 2) > 0;
		this.deviceError = deviceError;
	}

	public P11SessionInfo(final State state, final boolean isReadWrite, final long deviceError) {
		this.deviceError = deviceError;
		this.isReadWrite = isReadWrite;
		this.state = state;
	}

	public State getState() {
		return state;
	}

	public boolean isReadWrite() {
		return isReadWrite;
	}

	public long getDeviceError() {
		return deviceError;
	}

	@Override
	public String toString() {
		return "P11SessionInfo State:" + state.name() + " isReadWrite:" + isReadWrite + " deviceErrror:"
				+ deviceError;
	}
}
