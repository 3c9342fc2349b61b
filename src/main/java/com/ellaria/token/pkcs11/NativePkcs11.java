/*
 * Loads a native PKCS#11 library and manages the module's initialise and finalise lifecycle, with
 * a few static pass-throughs to Pkcs11Api. The library comes from an explicit path, the
 * SwiftTokenDllPath system property, or a bundled resource copied to the temp folder, and it must
 * be loaded before any Pkcs11Api call. Initialisation runs either on the caller's thread
 * (initializePkcs11) or on the shared InitThread, which calls C_Initialize, parks until signalled,
 * then calls C_Finalize on that same thread. finalizePkcs11 and the shutdown hook choose a path by
 * asking that thread whether it is initialised.
 */
package com.ellaria.token.pkcs11;

import java.io.Closeable;
import java.io.File;
import java.io.FileFilter;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.concurrent.atomic.AtomicBoolean;

public class NativePkcs11 {

	static {
		P11Util.registerCkaTypes(CkaTypes2_1.values());
		P11Util.registerCkkTypes(CkkType2_1.values());
	}

	public static final String DLL_PATH_PROPERTY = "SwiftTokenDllPath";

	private NativePkcs11() {
	}

	/**
	 * A null path defers to the no-argument overload. Otherwise the absolute path is loaded
	 * directly, and load errors propagate unwrapped.
	 */
	public static void installLibrary(String dllPath) throws IOException {
		if (dllPath == null) {
			installLibrary();
		} else {
			Runtime.getRuntime().load(dllPath);
		}
	}

	public static String copyFromResourceToTemp(ClassLoader classLoader)
			throws IOException {
		final String RESOURCE_NAME = "/SwiftToken.dll";
		String folderName = System.getProperty("java.io.tmpdir");
		File folder = new File(folderName);
		// Deletes every temp file whose name starts with PREFIX, such as copies left by earlier
		// processes. A file that can't be deleted is ignored.
		deletePreviousDll(folder);
		// createTempFile inserts a unique part between PREFIX and ".tmp", so concurrent copies get
		// distinct names.
		File file = File.createTempFile(PREFIX, ".tmp", new File(folderName));

		InputStream inputStream = getResource(RESOURCE_NAME);

		if (inputStream == null) {
			throw new IOException("SwiftToken.dll not found");
		}
		OutputStream os = new FileOutputStream(file);
		try {
			byte[] buf = new byte[1024];
			int count;
			while ((count = inputStream.read(buf)) > 0) {
				os.write(buf, 0, count);
			}
		} finally {
			// Both streams close even if copying fails, because close swallows errors.
			close(os);
			close(inputStream);
		}
		// The copy is removed at normal JVM exit. The absolute path returned is the form
		// Runtime.load needs.
		file.deleteOnExit();
		return file.getAbsolutePath();
	}

	/**
	 * Used by both the temp file name and the cleanup filter, so deletePreviousDll only removes
	 * files this class could have created.
	 */
	private static final String PREFIX = "SwiftToken_";

	private static void deletePreviousDll(File folder) {
		File[] files = folder.listFiles(new FileFilter() {
			@Override
			public boolean accept(File pathname) {
				return pathname.getName().startsWith(PREFIX);
			}
		});
		for (File file : files) {
			file.delete();
		}
	}

	/**
	 * The leading slash makes the name root-relative. If this class's loader misses it, the lookup
	 * falls back to the current thread's class.
	 */
	private static InputStream getResource(String name) {
		InputStream inputStream = NativePkcs11.class.getResourceAsStream(name);
		if (inputStream == null) {
			inputStream = Thread.currentThread().getClass()
					.getResourceAsStream(name);
		}
		return inputStream;
	}

	private static void close(Closeable closeable) {
		try {
			closeable.close();
		} catch (Exception e) {
		}
	}

	/**
	 * The system property takes precedence over the bundled resource. Any Throwable from loading,
	 * including UnsatisfiedLinkError, becomes an IOException with the original as cause.
	 */
	public static void installLibrary() throws IOException {
		String filename = System.getProperty(DLL_PATH_PROPERTY);
		if (filename == null) {
			filename = copyFromResourceToTemp(NativePkcs11.class
					.getClassLoader());
		}

		try {
			Runtime.getRuntime().load(filename);
		} catch (Throwable t) {
			IOException ioe = new IOException("Unable to load library");
			ioe.initCause(t);
			throw ioe;
		}
	}

	/**
	 * Thread.start may be called only once per instance, so this thread can drive a single
	 * initialise and finalise cycle.
	 */
	private static InitThread initThread = new InitThread();

	/**
	 * Keeps C_Initialize and C_Finalize on one dedicated thread, which waits on waitForShutdown
	 * between the two calls.
	 */
	public static class InitThread extends Thread {

		/**
		 * new String gives distinct monitor objects that no interned literal elsewhere can share.
		 */
		final Object waitForInitialize = new String("Initialize");
		final Object waitForShutdown = new String("shutdown");
		final AtomicBoolean initialized = new AtomicBoolean(false);
		/**
		 * Set only when C_Initialize throws. It is volatile so the caller waiting in startAndWait
		 * sees it.
		 */
		volatile RuntimeException failure;

		public InitThread() {
			super("InitPkcs11");
		}

		/**
		 * Throws what C_Initialize threw, if it failed.
		 */
		public void startAndWait() {
			start();
			waitForInitialized();
			if (failure != null)
				throw failure;
		}

		public boolean isInitialized() {
			return initialized.get();
		}

		@Override
		public void run() {
			try {
				try {
					Pkcs11Api.c_initialize();
				} catch (RuntimeException e) {
					// The failure is stored before notifying, so the woken waiter leaves its loop.
					// The thread then ends without calling C_Finalize.
					failure = e;
					synchronized (waitForInitialize) {
						waitForInitialize.notifyAll();
					}
					return;
				}
				// The shutdown lock is taken before the flag is set, so finalizePkcs11, which
				// checks the flag, can only notify once this thread waits.
				synchronized (waitForShutdown) {
					initialized.set(true);
					synchronized (waitForInitialize) {
						waitForInitialize.notifyAll();
					}
					try {
						// Blocks until finalizePkcs11 notifies. An interrupt also ends the wait
						// and leads straight to finalisation.
						waitForShutdown.wait();
					} catch (InterruptedException e) {
					}
				}
				// Cleared first, so isInitialized reports false while C_Finalize runs.
				initialized.set(false);
				Pkcs11Api.c_finalize();
			} catch (Throwable t) {
				t.printStackTrace();
			}
		}

		/**
		 * Returns once initialised, or once C_Initialize has failed. The flag is checked under the
		 * lock, so a notify sent in between is not lost.
		 */
		public void waitForInitialized() {
			try {
				synchronized (waitForInitialize) {
					while (!initialized.get() && failure == null)
						waitForInitialize.wait();
				}
			} catch (InterruptedException e) {
			}
		}

		/**
		 * Does nothing unless initialised. With waiting true, the caller waits at most 5000 ms for
		 * C_Finalize to finish, then returns regardless.
		 */
		public void finalizePkcs11(boolean waiting) {
			if (this.isInitialized()) {
				synchronized (waitForShutdown) {
					waitForShutdown.notifyAll();
				}
				if (waiting) {
					try {
						this.join(5000);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				}
			}
		}
	}

	/**
	 * Throws IllegalStateException while the module is initialised through this thread. It
	 * rethrows any C_Initialize failure.
	 */
	public static void initializeInThread() {
		if (initThread.isInitialized())
			throw new IllegalStateException("Already initialized");
		initThread.startAndWait();
	}

	/**
	 * On the thread path this only signals and returns without waiting for C_Finalize. Otherwise
	 * C_Finalize runs here on the caller's thread, pairing with initializePkcs11.
	 */
	public static void finalizePkcs11() {
		if (initThread.isInitialized()) {
			initThread.finalizePkcs11(false);
			initThread = null;
		} else {
			Pkcs11Api.c_finalize();
		}
	}

	public static CkInfo getDriverInfo() {
		return Pkcs11Api.c_getInfo();
	}

	public static int[] getSlotList(boolean tokenPresent) {
		return Pkcs11Api.c_getSlotList(tokenPresent);
	}

	public static void installShutdownHook() {
		// Waits up to 5 seconds so C_Finalize can complete before the JVM halts.
		Runtime.getRuntime().addShutdownHook(new Thread() {
			@Override
			public void run() {
				// initThread is null once finalizePkcs11 has run.
				if (initThread != null)
					initThread.finalizePkcs11(true);
			}
		});
	}

	/**
	 * Treats CKR_CRYPTOKI_ALREADY_INITIALIZED as success, so repeat calls pass. Any other return
	 * code is rethrown.
	 */
	public static void initializePkcs11() {
		try {
			Pkcs11Api.c_initialize();
		} catch (P11Exception e) {
			if (P11Error.CKR_CRYPTOKI_ALREADY_INITIALIZED.getLongValue() != e
					.getRv()) {
				throw e;
			}
		}
	}

	public static void installLibraryAndinitialize()
			throws SecurityException, IllegalArgumentException,
			NoSuchFieldException, IllegalAccessException, IOException {
		installLibrary();
		initializeInThread();
	}

	public static void installLibraryAndinitialize(String dllPath)
			throws IOException {
		installLibrary(dllPath);
		initializeInThread();
	}

	public static void destroyObject(int session, int object) {
		Pkcs11Api.c_destroyObject(session, object);
	}

	/**
	 * Gives "slotId!label!serialNumber!model", the form TokenAccess splits on "!".
	 */
	public static String getTokenInfo(int pSlotId) {
		CkTokenInfo info = Pkcs11Api.c_getTokenInfo(pSlotId);
		return pSlotId + "!" + info.label + "!" + info.serialNumber + "!" + info.model;
	}

}
