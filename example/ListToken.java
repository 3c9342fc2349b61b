/*
 * Example caller of the PKCS#11 library: prints the driver, each slot and token, then logs in to
 * each token with the PIN given on the command line and lists its objects. Run it as the README
 * says, with SwiftTokenDllPath naming the built SwiftToken.dll.
 */
import com.ellaria.token.pkcs11.NativePkcs11;
import com.ellaria.token.pkcs11.P11CertificateObject;
import com.ellaria.token.pkcs11.P11Exception;
import com.ellaria.token.pkcs11.P11Object;
import com.ellaria.token.pkcs11.P11PublicKey;
import com.ellaria.token.pkcs11.P11Session;
import com.ellaria.token.pkcs11.P11Slot;
import com.ellaria.token.pkcs11.P11Token;

public class ListToken {

	public static void main(String[] args) throws Exception {
		NativePkcs11.installLibraryAndinitialize();
		System.out.println(NativePkcs11.getDriverInfo());
		for (P11Slot slot : P11Slot.getSlotList(true)) {
			P11Token token = new P11Token(slot);
			System.out.println("\n" + slot + "\n" + token);
			P11Session session = null;
			try {
				session = token.openSession();
				session.login(false, args[0]);
				for (P11Object o : session.getSessionObjects()) {
					String line = o.getCkaClass() + " " + o.getLabel();
					if (o instanceof P11CertificateObject)
						line += " subject: " + o.getCertificate().getSubjectX500Principal();
					if (o instanceof P11PublicKey)
						line += " modulus bits: " + ((P11PublicKey) o).getModulus().bitLength();
					System.out.println(line);
				}
				session.logout();
			} catch (P11Exception e) {
				System.out.println(e.getMessage());
			} finally {
				token.safeCloseSession(session);
			}
		}
		NativePkcs11.finalizePkcs11();
	}
}
