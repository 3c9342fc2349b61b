/*
 * Reads PKCS#11 tokens: it lists slots, reads token information, finds certificates by slot or
 * serial and logs out, using the SunPKCS11 provider for keystore access and NativePkcs11 for slot
 * and token queries. Each slot operation registers a provider configured for that slot and reads
 * through the shared KeyStore.Builder, whose password prompt is this object's handle method. It
 * then removes the provider again in a finally block. Native calls are serialized by a lock kept
 * in a system property under the System.class monitor. The constructor must run first, because it
 * sets the static LIBNAME that every provider configuration reads.
 */
package com.ellaria.pdi.applet;

import com.ellaria.token.pkcs11.NativePkcs11;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.math.BigInteger;
import java.security.AccessController;
import java.security.AuthProvider;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.PrivilegedAction;
import java.security.Provider;
import java.security.ProviderException;
import java.security.Security;
import java.security.cert.CertificateEncodingException;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.List;
import java.util.Properties;
import java.util.UUID;
import java.util.logging.Logger;

import javax.security.auth.callback.Callback;
import javax.security.auth.callback.CallbackHandler;
import javax.security.auth.callback.PasswordCallback;
import javax.security.auth.callback.UnsupportedCallbackException;
import javax.security.auth.login.LoginException;
import javax.swing.BorderFactory;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPasswordField;

/**
 * Vendor SafeNet specific token access.
 *
 */
public class TokenAccess implements CallbackHandler {
	private final static Logger msLogger = Logger.getLogger(Logger.GLOBAL_LOGGER_NAME);
    private static String swiftDll = "SwiftToken.dll";
    private static String LIBNAME = null;
    
    /**
     * Attribute template for private keys that createConfig fills with one hex string, used as
     * both CKA_LABEL and CKA_ID; in the SunPKCS11 configuration, 0h marks a hexadecimal byte
     * value.
     */
    private static final String ATTRS =
	    "attributes(*,CKO_PRIVATE_KEY,*) = {\n" +
		"CKA_TOKEN = true\n" +
		"CKA_PRIVATE = true\n" +
		"CKA_DECRYPT = true\n" +
		"CKA_SIGN = true\n" +
		"CKA_LABEL = 0h%1$s\n" +
		"CKA_ID = 0h%1$s\n" +
		"}";

	static private final String NAME = "SafeNet";

	/**
	 * SunPKCS11 names a configured provider SunPKCS11- followed by its name= value, so this is the
	 * name that destroyProvider removes.
	 */
	static private final String PROVIDER = "SunPKCS11-" + NAME;

	static private final Logger logger = Logger.getLogger(Logger.GLOBAL_LOGGER_NAME);

    /**
     * Key of a system property holding LOCKED or UNLOCKED; as a JVM-wide property it is shared by
     * all code running in the same JVM.
     */
    private static final String LOCK_PROP = TokenAccess.class.getName() + ".lock";
    
	/**
	 * Declared after msLogger, so that logger already exists when createStringResources logs its
	 * warning during static initialisation.
	 */
	static private Properties msStringResources = createStringResources();
	
	/**
	 * Shared by all slot operations; each getKeyStore call creates and loads a new PKCS11 keystore
	 * from the providers registered at that moment.
	 */
	private KeyStore.Builder mBuilder;
	/**
	 * Set by handle once a password is entered and cleared by a successful logout; logout refuses
	 * to run while it is false.
	 */
	private boolean mLoggedIn = false;

    /**
     * Creates the token access for the given PKCS#11 library.
     * @throws Exception if the library does not exist or the native library cannot be loaded
     */
    public TokenAccess(String pDllLocation) throws Exception {
        // Static, so the most recently constructed instance decides the library for every later
        // provider configuration.
        LIBNAME = pDllLocation;
        File libFile = new File(LIBNAME);
        if (!libFile.exists())
        	throw new Exception("Library " + LIBNAME + " does not exist");

        msLogger.info(String.format("TokenAccess+: %s", pDllLocation));
        
        // If configuring slot 20 succeeds, that provider stays registered, because nothing here
        // removes it.
        try {
	        // 20 should be big enough
	        createProviderForSlot(20, null);
        }
        catch (ProviderException ignore) {
        	// we just want it for the peculiarity of sun installing all slot..
	        // throws exception if do not have one
        }

        // No provider is named, so the PKCS11 keystore type must be offered by a registered
        // provider whenever getKeyStore runs; this object answers its password callbacks.
        mBuilder = KeyStore.Builder.newInstance(
	            "PKCS11",
	            null,
	            new KeyStore.CallbackHandlerProtection(this)
	        );
        
        // The helper library is looked up beside LIBNAME: for C:\p11\lib.dll it loads the file
        // named by swiftDll in C:\p11.
        loadLib(libFile.getCanonicalFile().getParentFile().getCanonicalPath() + File.separator + swiftDll);
        
        msLogger.info("TokenAccess-");
    }
    
	/**
	 * Scans the certificates of all present slots and returns the first whose serial equals
	 * pSerial read as hexadecimal (0A1F matches 2591). It returns null when none matches, and a
	 * NumberFormatException escapes for non-hex input.
	 */
	public CertificateLocation getCertificateLocationForSerial(String pSerial)
			throws TokenAccessException 
	{
		List<CertificateLocation> locations = getAllCertificateLocations();
		for (CertificateLocation location : locations)
			if (location.getCert().getSerialNumber().equals(toBigInt(pSerial)))
				return location;
		return null;
	}

	/**
	 * Returns the slot's only certificate location or null, since createCertificateLocations
	 * yields at most one entry.
	 */
	public CertificateLocation getCertificateLocationForSlot(int pSlotId) throws Exception 
	{
		msLogger.info("getCertificateLocationForSlot + for slot # " + pSlotId);

		List<CertificateLocation> locs = createCertificateLocations(pSlotId, null);
		
		msLogger.info("getCertificateLocationForSlot -");
		return locs.size() > 0 ? locs.get(0) : null;
	}

	/**
	 * The serial is the third !-separated field of the token information: for 5!Label !ABC123 !x
	 * it is ABC123.
	 */
	public String getTokenSerial(int pSlotId) throws Exception {
		String info = getTokenInformation(pSlotId);
		String[] parts = info.split("!");
		return parts[2];
	}
	
    public String getTokenInformation( int pSlotId )
    {
        try
        {    
            // The lock is not reentrant, so this method must not be called by code already holding
            // it.
            waitForCrossAppletLock();

            // String.split drops trailing empty fields, so a native value ending in ! gives three
            // parts and takes the blank branch; fewer than three parts raise
            // ArrayIndexOutOfBoundsException.
            String s = NativePkcs11.getTokenInfo(pSlotId);
            String[] parts = s.split("!");
            // a missing fourth field is replaced by a blank
            if (parts.length == 4)
                return parts[0] +"!"+ parts[1].trim() +"!"+ parts[2].trim() +"!"+ parts[3];
            else
                return parts[0] +"!"+ parts[1].trim() +"!"+ parts[2].trim() +"! ";
        }
        finally
        {
            releaseCrossAppletLock();
        }
    }

    /**
     * Token information of all present slots, separated by "!!".
     */
	public String getTokenInformations() throws Exception {
		StringBuilder buf = new StringBuilder();
		
		int[] slots = getSlotList();
		// A slot whose information cannot be read is skipped together with its separator: with
		// slots 1 and 3 present and 3 failing, only slot 1's information is returned.
		for (int slot : slots) try {
			String info = getTokenInformation(slot);  
			if (buf.length() > 0)
				buf.append("!!");
			buf.append(info);
		}
		catch (Exception err) {} 
		
		return buf.toString();
	}

	public CertificateLocation getFirstLogonToken() throws Exception {
		List<CertificateLocation> list = getAllCertificateLocations();
		if (list.size() == 0)
			return null;

		// A location counts as a logon token when its subject DN lacks AUTOCLNT; the first such
		// location in slot order is returned.
		for (CertificateLocation loc : list)
			if (isLogonToken(loc))
				return loc;
		
		return null;
	}

	/**
	 * True only when the slot's token information can be read and yields a serial; any exception
	 * gives false.
	 */
	public boolean tokenPresent(int pSlotId) {
		try {
			getTokenSerial(pSlotId);
			return true;
		}
		catch (Exception e) {
			return false;
		}
		finally {
			// Removes whatever provider named PROVIDER is registered at this point.
			destroyProvider();
		}
	}

	/**
	 * Answers each PasswordCallback with a modal dialog; other callback kinds pass unchanged.
	 */
	@Override
	public void handle(Callback[] callbacks) throws IOException,
			UnsupportedCallbackException 
	{
		msLogger.info("handle+");

		for (Callback callback : callbacks) {
			if (callback instanceof PasswordCallback) {
				PasswordCallback pc = (PasswordCallback) callback;

		        msLogger.finest("handle -- enter token password");

				JPasswordField pField = new JPasswordField(20);
				GridBagLayout gridbag = new GridBagLayout();
				GridBagConstraints c = new GridBagConstraints();
				c.insets.top = 4;
				c.insets.bottom = 4;

				JPanel pPanel = new JPanel(gridbag);
				pPanel.setBorder(BorderFactory.createEmptyBorder(10,20,5,20));
				c.anchor = GridBagConstraints.WEST;
				pPanel.add(new JLabel("Enter token Password: "),c);
				c.gridy = 1;
				pPanel.add(pField,c);
				
				int result = javax.swing.JOptionPane.showConfirmDialog(null, pPanel, "Password", JOptionPane.OK_CANCEL_OPTION);
				// Cancel or closing the dialog aborts the keystore load; the CKR_FUNCTION_CANCELED
				// text lets TokenAccessException map this to CANCELLED.
				if (result != JOptionPane.OK_OPTION)
					throw new IOException("CKR_FUNCTION_CANCELED : Password enter canceled");

				pc.setPassword(pField.getPassword());

				// Set as soon as a password is handed over, before the token has checked it.
				mLoggedIn = true;
			}
		}
		msLogger.info("handle-");
	}

	public int[] getSlotList() {
		try {
			waitForCrossAppletLock();
			return NativePkcs11.getSlotList(true);
		}
		finally {
			releaseCrossAppletLock();
		}
	}
	
	/**
	 * Returns true on success; every failure leaves by an exception, and the slot provider is
	 * removed however the method ends.
	 */
	public boolean logout(int pSlot) throws TokenAccessException 
	{
		boolean rc = false;
		
		try {
			msLogger.info("logout+");

			if (!mLoggedIn)
				throw new TokenAccessException(TokenAccessException.ErrorCode.NOT_LOGGEDIN, "Token is not logged in");

			// The provider must be registered before getKeyStore, which loads a fresh keystore and
			// may call handle for the password.
			createProviderForSlot(pSlot, null);
		    Provider p = mBuilder.getKeyStore().getProvider();
			if (! (p instanceof AuthProvider))
				throw new TokenAccessException(
						TokenAccessException.ErrorCode.INTERNAL,
						"Could not find authentication provider for the token, logout failed");

			((AuthProvider) p).logout();
			mLoggedIn = false;
			rc = true;
		} 
		catch (LoginException xerr) {
			// The Throwable constructor lets fill map PKCS#11 codes such as CKR_PIN_INCORRECT
			// found in the cause chain.
			throw new TokenAccessException(xerr);
		} 
		catch (SecurityException xerr) {
			throw new TokenAccessException(xerr);
		} 
		catch (KeyStoreException xerr) {
			throw new TokenAccessException(xerr);
		}
		finally {
			destroyProvider();
			msLogger.info("logout-");
		}
			
		return rc;
	}

	private void clear(char[] pPassword){
		if (pPassword != null)
			Arrays.fill(pPassword, (char)0);
	}
	
	/**
	 * Holds the cross-applet lock across all slots; createCertificateLocations takes no lock
	 * itself, so it runs entirely under this one.
	 */
	private List<CertificateLocation> getAllCertificateLocations() throws TokenAccessException {
		try
		{
			waitForCrossAppletLock();
	
			int[] slots = NativePkcs11.getSlotList(true);

			List<CertificateLocation> list = new ArrayList<CertificateLocation>();
			// Only a ProviderException is skipped per slot; a TokenAccessException from any slot
			// aborts the whole scan.
			for (int slot : slots) try {
				list.addAll(createCertificateLocations(slot, null));
			}
			catch (ProviderException e) {
				// a token that the provider does not recognise (not initialised) holds no certificate
				msLogger.info("getAllCertificateLocations -- slot # " + slot + " skipped: " + e.getMessage());
			}
			return list;
		}
		finally
		{
			releaseCrossAppletLock();
		} 
	}
	
	/**
	 * Registers a provider for the slot and loads its keystore. It returns a list with a location
	 * for the first alias only, or an empty list. A non-null pLabel adds the private-key attribute
	 * template to the configuration.
	 */
	private List<CertificateLocation> createCertificateLocations(
			int pSlot, 
			String pLabel) throws TokenAccessException 
	{
		try {
			msLogger.info("createCertificateLocations+ for slot # " + pSlot);

			List<CertificateLocation> locations = new ArrayList<CertificateLocation>();

			createProviderForSlot(pSlot, pLabel);

			KeyStore ks = createKeystore();
			Enumeration<String> e = ks.aliases();
			if (e.hasMoreElements()) {
				String alias = e.nextElement();
				// Re-reading the encoded certificate through an X.509 CertificateFactory yields an
				// X509Certificate whatever class the keystore returns.
				X509Certificate cert = (X509Certificate) CertificateFactory.getInstance("X.509").generateCertificate(new ByteArrayInputStream(ks.getCertificate(alias).getEncoded()));
				locations.add(new CertificateLocation(cert, alias, pSlot));
			}
				
			return locations;
		}
		catch (KeyStoreException e) {
			throw new TokenAccessException(e);
		}
		catch (CertificateEncodingException e) {
			throw new TokenAccessException(TokenAccessException.ErrorCode.NO_CERTIFICATE, e.getMessage(), e);
		}
		catch (CertificateException e) {
			throw new TokenAccessException(TokenAccessException.ErrorCode.NO_CERTIFICATE, e.getMessage(), e);
		}
		finally {
			// Removal in finally keeps a failing slot from leaving its provider registered for the
			// next one.
			destroyProvider();
			msLogger.info("createCertificateLocations-");
		}
	}
    
	public String randomLabel() {
		return UUID.randomUUID().toString();
	}

	public AuthProvider createProviderForSlot(int pSlot, String pLabel) 
    {
		msLogger.info("createProviderForSlot + for slot # " + pSlot);

	    // SunPKCS11 reads a configuration string starting with -- as inline text rather than as a
	    // file name; the new provider is named SunPKCS11- plus the name= value, matching PROVIDER.
	    AuthProvider p = (AuthProvider) Security.getProvider("SunPKCS11").configure("--" + createConfig(pSlot, pLabel));
        Security.addProvider(p);

		msLogger.info("createProviderForSlot-");
	    return p;
	}
	
	public void destroyProvider() {
        Security.removeProvider(PROVIDER);
	}
	
	public KeyStore createKeystore() throws TokenAccessException {
		KeyStore ks;
		try {
			ks = mBuilder.getKeyStore();
		}
		catch (KeyStoreException e) {
			msLogger.warning("getKeyStore failed -- : " + e);
			throw new TokenAccessException(e);
		}
		return ks;
	}
	
	static public Properties getStringResources() {
		return msStringResources;
	}
	
	private BigInteger toBigInt(String pHexString) {
		return new BigInteger(pHexString, 16);
	}
	
	/**
	 * For slot 2 with no label, the result is library=LIBNAME, name=NAME and slot=2 on separate
	 * lines; label ab appends the template with 6162 as both label and id.
	 */
	private String createConfig(int pSlot, String pLabel) {
		String attrs = "";
		if (pLabel != null)
			attrs = String.format(ATTRS, toHex(pLabel));

		return String.format(
				"library=%s\nname=%s\nslot=%d\n%s", 
				LIBNAME, 
				NAME, 
				pSlot,
				attrs);
	}
	
    /**
     * Runs privileged; a null location makes it extract the bundled library to a temporary file
     * first. A failure such as an UnsatisfiedLinkError from installLibrary is wrapped in a
     * RuntimeException inside and unwrapped below, so the caller gets a checked Exception whose
     * cause is the original error.
     */
    private void loadLib (final String pDllLocation) throws Exception {
        try
        {
            AccessController.doPrivileged(new PrivilegedAction<Void>() {
                public Void run()
                {
                    try
                    {
                        String dll = pDllLocation;
                        // without a location, extract the bundled library to a temp file
                        if (dll == null)
                        	dll = NativePkcs11.copyFromResourceToTemp(TokenApplet.class.getClassLoader());

                        msLogger.finest("loadLib -- temp dll=" + dll);

                        NativePkcs11.installLibrary(dll);

                        return null ;
                    }
                    catch (Throwable e)
                    {
                        msLogger.info("loadLib -- exception : " + e);

                        throw new RuntimeException("TokenApplet initialisation " + e.getMessage(), e);
                    }
                }
            });
        }
        catch (Throwable t)
        { 
            if (t.getCause()!=null)
                throw new Exception(t.getMessage(), t.getCause());
            throw new Exception(t.getMessage(), t);
        }
    }

    /**
     * Waits on the System.class monitor until the property is absent or UNLOCKED, then sets it to
     * LOCKED. An absent property counts as unlocked. The property is re-read after every wake-up,
     * since notifyAll wakes all waiters and only one may proceed.
     */
    private void waitForCrossAppletLock()
    {
        synchronized (System.class)
        {
            String s = System.getProperty(LOCK_PROP);
            boolean interrupted = false;

            if (s==null)
                s= "UNLOCKED";

            while (!s.equals("UNLOCKED"))
            {
                try
                {
                    System.class.wait();  
                    s = System.getProperty(LOCK_PROP);
                }
                catch (InterruptedException e)
                {
                    // the lock stays with its holder; the interrupt is kept for the caller
                    interrupted = true;
                }
            }

            System.setProperty(LOCK_PROP, "LOCKED");
            if (interrupted)
                Thread.currentThread().interrupt();
        }
    }

    /**
     * Unlocks without checking who holds the lock and wakes every waiter; each caller pairs it
     * with waitForCrossAppletLock through a finally block.
     */
    private void releaseCrossAppletLock()
    {
        synchronized (System.class)
        {
            System.setProperty(LOCK_PROP, "UNLOCKED");
            System.class.notifyAll();
        }
    }

    static char[] HEXA = {'0','1','2','3','4','5','6','7','8','9','A','B','C','D','E','F'};

	/**
	 * ISO-8859-1 gives one byte per character, so ab becomes 6162; characters outside that charset
	 * are encoded as ? bytes.
	 */
	private static String toHex(String text){
		byte[] bytes;
		try{
			bytes = text.getBytes("ISO-8859-1");
		}
		catch (UnsupportedEncodingException e){
			bytes = text.getBytes();
		}
		return toHex(bytes);
	}

	private static String toHex(byte[] bytes) {
		StringBuilder builder = new StringBuilder(bytes.length * 2);
		for (byte b : bytes) {
			// A byte is promoted to a sign-extended int before >>>, hence the extra mask. For
			// 0xA5, b & 0xF0 is the byte -96; >>> 4 and the cast give -6, and & 0x0F gives 10, so
			// A is appended, followed by 5.
			byte ch = (byte) (b & 0xF0);
			ch = (byte) (ch >>> 4);
			ch = (byte) (ch & 0x0F);
			builder.append(HEXA[ch]);
			ch = (byte) (b & 0x0F);
			builder.append(HEXA[ch]);
		}
		return builder.toString();
	}

	/**
	 * Currently do a simple name check (no AUTOCLNT in the subject DN string)
	 */
	private static boolean isLogonToken(CertificateLocation pLoc) {
		if (pLoc.getCert() == null || pLoc.getCert().getSubjectDN() == null)
			return false;
		return ! pLoc.getCert().getSubjectDN().toString().contains("AUTOCLNT");
	}

	/**
	 * Loads resources.properties beside this class; on any failure an empty Properties is
	 * returned, so resource lookups yield null.
	 */
	private static Properties createStringResources() {
		Properties p = new Properties();
		try (InputStream in = TokenAccess.class.getResourceAsStream("resources.properties")) {
			p.load(in);
		} 
		catch (Exception e) {
			msLogger.warning("String resources could not be loaded");
		}
		return p;
	}
}
