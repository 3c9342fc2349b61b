/*
 * Lets page JavaScript use a PKCS#11 token. start reads the library path, builds a TokenAccess
 * wrapped in JavascriptOperations, and reports the present slots or an error to the page's
 * appletInitialized function. sign, signDetachSignature and logout forward to that operations
 * object inside doPrivileged blocks and turn any exception into false, so they rely on start
 * having succeeded. stop releases nothing, so the operations object lives as long as the applet
 * instance.
 */
package com.ellaria.pdi.applet;

import com.ellaria.pdi.common.TokenProperty;
import com.ellaria.token.pkcs11.NativePkcs11;

import java.awt.Color;
import java.security.AccessController;
import java.security.PrivilegedAction;
import java.text.DateFormat;
import java.util.Date;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.JApplet;
import javax.swing.SwingUtilities;

import netscape.javascript.JSObject;

/*
 * A Java Applet for Token operations from Javascript
 *
 */
public class TokenApplet extends JApplet implements JavascriptApi {
	private static final long serialVersionUID = -440413749520781951L;

	private final static Logger msLogger = Logger.getLogger(Logger.GLOBAL_LOGGER_NAME);

    /**
     * Stays null until start succeeds; forwarding calls made before then fail with a
     * NullPointerException, which is caught and reported as false.
     */
    private JavascriptOperations mOps = null;
    
    @Override
    public void init()
    {
    	msLogger.info("+init");

        setName("Token Applet " + DateFormat.getDateTimeInstance().format(new Date()));
        
    	msLogger.info("-init");
    }

    @Override
    public void start()
    {
    	msLogger.info("+start");

    	this.getContentPane().setBackground(Color.WHITE);

    	// Only a successful start builds the operations; after a failure mOps stays null, so the
    	// next start tries again.
    	if (mOps == null) {
	    	try {
	    		final String p11lib =
	    				java.security.AccessController.doPrivileged(
	    						new java.security.PrivilegedAction<String>() {
	    							@Override
	    							public String run()
	    							{
	    								String p11lib = null;
	    								// A failed lookup is logged here and returns null, which
	    								// the check after this block turns into an exception.
	    								try {
	    							        p11lib = TokenProperty.P11Lib.getValue();
	    								} 
	    								catch (Exception e) {
										    String s = "TokenApplet start failed : " + e.getMessage();
										    msLogger.log(Level.SEVERE, s, e);
	    								}
	    								return p11lib;
	    							}
	    						} );
	    		if (p11lib == null)
	    			throw new Exception("P11 library path could not be located.");

	    		msLogger.info("TokenApplet start -- PKCS11 path: " + p11lib);

	    		mOps = new JavascriptOperations(new TokenAccess(p11lib));
	    		// Reached only when TokenAccess was built without error; otherwise the catch
	    		// passes the error text to the page instead.
	    		signalStartToJavascript(null);
	    	}
	    	catch (Exception e) {
			    String s = "TokenApplet start failed : " + e.getMessage();
			    msLogger.log(Level.SEVERE, s, e);
			    signalStartToJavascript(s);
	    	}
    	}
    	msLogger.info("-start");
    }

    public void stop()
    {
    	msLogger.info("+stop");
    	msLogger.info("-stop");
    }

    /**
     * Returns the result of mOps.sign. doPrivileged makes permission checks stop at this applet's
     * frame, ignoring the calling JavaScript. An exception, or a null result failing to unbox,
     * leaves false.
     */
    public boolean sign(final int pSlot, final String pData, final JSObject jsCallback)
    {
    	msLogger.info(String.format("+synchroSign: %s", pData));

    	boolean b = false;
    	
    	try {
            b = java.security.AccessController.doPrivileged(
                    new java.security.PrivilegedAction<Boolean>() {
                        public Boolean run() {
                             msLogger.info(String.format("+mOps.sign "));
                            Boolean rc = mOps.sign(pSlot, pData, jsCallback);
                            msLogger.info(String.format("-mOps.sign "));
                            
                            return rc;
                        }
                    } ) ;
    	}
    	catch (Exception xerr) {
             msLogger.severe(String.format("mOps.sign error: " + xerr));
    	}
    	
    	msLogger.info("-synchroSign");
        return b;
    }

    /**
     * Same pattern as sign, applied to a detached signature over pDigest.
     */
    public boolean signDetachSignature(final int pSlot, final String pDigest, final JSObject jsCallback)
    {
    	msLogger.info(String.format("+synchroDetachedSign: <%s>", pDigest));

    	boolean b = false;
    	
    	try {
            b = java.security.AccessController.doPrivileged(
                    new java.security.PrivilegedAction<Boolean>() {
                        public Boolean run() {
                             msLogger.info(String.format("+mOps.synchroDetachedSign "));
                            Boolean rc = mOps.signDetachSignature(pSlot, pDigest, jsCallback);
                            msLogger.info(String.format("-mOps.synchroDetachedSign "));
                            
                            return rc;
                        }
                    } ) ;
    	}
    	catch (Exception xerr) {
             msLogger.severe(String.format("mOps.synchroDetachedSign error: " + xerr));
    	}
    	
    	msLogger.info("-synchroDetachedSign");
        return b;
    }

    /**
     * Same pattern as sign; the result of mOps.logout is returned, or false when anything throws.
     */
    public boolean logout(final int pSlot, final JSObject jsCallback){
    	msLogger.info("+synchroLogout");
    	boolean b = false;
    		
    	try {
    		b = java.security.AccessController.doPrivileged(
    				new java.security.PrivilegedAction<Boolean>() {
    					public Boolean run() {
    						msLogger.info(String.format("+mOps.synchroLogout "));
    						Boolean rc = mOps.logout(pSlot, jsCallback);
    						msLogger.info(String.format("-mOps.synchroLogout "));

    						return rc;
    					}
    				} ) ;
    	}
    	catch (Exception xerr) {
    		msLogger.severe("mOps.synchroLogout -- error: " + xerr); 
    	}

    	msLogger.info("-synchroLogout");
    	return b;
    }

    /**
     * Runs on the Swing event thread. Without an error, it collects the present slot numbers as a
     * comma-separated list such as 0, 2, read privileged like the other native calls.
     */
    protected void signalStartToJavascript(final String pError) {
        msLogger.info("+signalStartToJavascript");

    	SwingUtilities.invokeLater(new Runnable(){
            public void run()
            {
                try
                {
                    msLogger.info(String.format("+signalStartToJavascript.run() -- pError: <%s>", pError ));
                    String retSlotInfo = "";
                    
                    if (pError == null) {
	                    retSlotInfo = java.security.AccessController.doPrivileged(
	                            new java.security.PrivilegedAction<String>() {
	                                public String run() {
	                                	String info = "";
	                                	boolean first = true;
	                                	for (int insertedSlot : NativePkcs11.getSlotList(true)){
	                                		if ( ! first )
	                                			info += ", ";
	                                		info += insertedSlot;
	                                		first = false;
	                                	}
	                                	return info;
	                                }
	                            } );
	                    
                    }
                
                    // A failure in the window lookup or in the call is only logged, so the page is
                    // never told of it.
                    JSObject windowObject = JSObject.getWindow(TokenApplet.this);
                    // a failed start hands the page its error text after the empty slot list
                    if (pError == null)
                        windowObject.call("appletInitialized", retSlotInfo);
                    else
                        windowObject.call("appletInitialized", retSlotInfo, pError);
                }
                catch (Exception e)
                {
                    msLogger.log(Level.WARNING, "Unable to call appletInitialized " + e.getMessage());
                }
		        msLogger.info(String.format("-signalStartToJavascript.run()" ));
            }
        });
        msLogger.info("-signalStartToJavascript");
    }
    
}
