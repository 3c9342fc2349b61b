/*
 * Checked exception for token operations that carries an ErrorCode. The constructor taking only a
 * cause derives the code and message from PKCS#11 return-code text in the cause chain, and
 * getMessage prefers that derived message.
 */
package com.ellaria.pdi.applet;

public class TokenAccessException extends Exception {
	
	private static final long serialVersionUID = -399916704239533032L;
	
	public enum ErrorCode {
		OK,
		CANCELLED,
		PASSWORD_INCORRECT,
		UNKNOWN,
		KEYSTORE,
		INTERNAL,
		NO_CERTIFICATE, 
		INITIALIZE,
		NOT_LOGGEDIN
	};
	
	private ErrorCode mError;
	private String mMessage;
	
	public TokenAccessException(Throwable pT) {
		super.initCause(pT);
		fill(pT);
	}
	
	public TokenAccessException(ErrorCode error){
		this(error, error.toString());
	}
	/**
	 * The code is appended to the text, giving for example Token is not logged in[NOT_LOGGEDIN].
	 */
	public TokenAccessException(ErrorCode error, String message){
		super(message + "[" + error + "]");
		mError = error;
	}
	
	public TokenAccessException(ErrorCode error, String message, Throwable t){
		super(message, t);
		mError = error;
	}
	
	public TokenAccessException(ErrorCode error, Throwable t){
		super(t.getMessage() != null ? t.getMessage() : error.name(),  t);
		mError = error;
	}
	
	public ErrorCode getError() {
		return mError;
	}
	
	@Override
	public String getMessage() {
		if (mMessage != null)
			return mMessage;
		return super.getMessage();
	}
	
	/**
	 * Checks pT, then each cause in turn, and stops at the first message naming a known code. An
	 * IOException saying CKR_FUNCTION_CANCELED beneath a LoginException thus gives CANCELLED. If
	 * nothing matches, the code is UNKNOWN with pT's own message.
	 */
	protected void fill(Throwable pT) {
		Throwable t = pT;
		
		do {
			String s = t.getMessage();
			if (s != null) {
				if (s.contains("CKR_PIN_INCORRECT")) {
					mError = ErrorCode.PASSWORD_INCORRECT;
					mMessage = TokenAccess.getStringResources().getProperty("incorrectPassword");
					return;
				}
				else if (s.contains("CKR_PIN_LOCKED")) {
					mError = ErrorCode.INITIALIZE;
					mMessage = TokenAccess.getStringResources().getProperty("passwordLocked");
					return;
				}
				else if (s.contains("CKR_FUNCTION_CANCELED")) {
					mError = ErrorCode.CANCELLED;
					mMessage = TokenAccess.getStringResources().getProperty("cancelled");
					return;
				}
			}
		}
		while ((t = t.getCause()) != null);

		mError = ErrorCode.UNKNOWN;
		mMessage = pT.getMessage();
	}
}
