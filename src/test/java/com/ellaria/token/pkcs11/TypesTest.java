/*
 * Unit tests pinning how PKCS#11 codes map to type, class and error constants, how attribute
 * factories build and format values, and what comes back for codes no table holds. NativePkcs11 is
 * loaded once before any test so its registrations are in place for every lookup.
 */
package com.ellaria.token.pkcs11;

import static org.junit.Assert.*;

import org.junit.BeforeClass;
import org.junit.Test;

public class TypesTest {

	@BeforeClass
	public static void registerTypes() throws Exception {
		// NativePkcs11 registers the standard types when it is loaded, as every caller does first.
		Class.forName(NativePkcs11.class.getName());
	}

	@Test
	public void typeLookupsFallBackToUnknown() {
		// Known codes resolve to the shared constant itself, so identity is checked rather than
		// equality.
		assertSame(CkaTypes2_1.CKA_MODULUS, P11Util.getCkaType(0x120));
		assertSame(CkkType2_1.CKK_AES, P11Util.getCkkType(0x1f));
		// A code without an entry still yields an object whose name shows the code as eight hex
		// digits: 0xfff becomes 0x00000fff.
		assertEquals("Unknown CkaType(0x00000fff)", P11Util.getCkaType(0xfff).name());
		assertEquals("Unknown CkkType(0x0000007f)", P11Util.getCkkType(0x7f).toString());
		// Each byte prints as two lowercase digits, so -1 gives ff, while the long overload drops
		// leading zeros: 10 gives "a".
		assertEquals("05ff", P11Util.toHexString(new byte[] { 5, -1 }));
		assertEquals("a", P11Util.toHexString(10L));
		assertSame(CkoClass.CKO_PRIVATE_KEY, CkoClass.valueOf(3));
		assertSame(CkoClass.CKO_VENDOR_DEFINED, CkoClass.valueOf(7));
	}

	@Test
	public void attributeFactoriesAndFormat() {
		assertSame(CkoClass.CKO_CERTIFICATE, CkAttribute.newCkAttributeClass(CkaTypes2_1.CKA_CLASS, 1).getValue());
		CkAttributeKeyType keyType = CkAttribute.newCkAttributeKeyType(CkaTypes2_1.CKA_KEY_TYPE, 0);
		assertSame(CkkType2_1.CKK_RSA, keyType.getKeyType());
		assertEquals(0, keyType.getIntValue());
		assertEquals("CKA_LABEL=demo", CkAttribute.newCkAttributeCharArray(CkaTypes2_1.CKA_LABEL, "demo".toCharArray()).format());
		assertArrayEquals(new byte[] { 1 }, CkAttribute.newCkAttributeBoolean(CkaTypes2_1.CKA_TOKEN, true).getByteArray());
		// Byte array values format as hex: "abc" gives 616263.
		assertEquals("CKA_VALUE=616263", CkAttribute.newCkAttributeByteArray(CkaTypes2_1.CKA_VALUE, "abc".getBytes()).format());
		assertEquals("CKA_VALUE_LEN=32", CkAttribute.newCkAttributeInt(CkaTypes2_1.CKA_VALUE_LEN, 32).format());
		// The invalid attribute carries error code 0x11 instead of a value, so it has no bytes and
		// formats with the error name.
		CkAttribute invalid = CkAttribute.newCkAttributeInvalid(CkaTypes2_1.CKA_PRIVATE_EXPONENT, 0x11);
		assertFalse(invalid.isValidAttribute());
		assertNull(invalid.getByteArray());
		assertEquals("CKA_PRIVATE_EXPONENT=CKR_ATTRIBUTE_SENSITIVE", invalid.format());
		// equality looks at the class and the type only
		assertEquals(CkAttribute.newCkAttributeInt(CkaTypes2_1.CKA_VALUE_LEN, 1), CkAttribute.newCkAttributeInt(CkaTypes2_1.CKA_VALUE_LEN, 2));
		assertNotEquals(CkAttribute.newCkAttributeInt(CkaTypes2_1.CKA_VALUE_LEN, 1), CkAttribute.newCkAttributeInt(CkaTypes2_1.CKA_VALUE_BITS, 1));
	}

	@Test
	public void anyReturnValueMapsToAnError() {
		// The message pairs the code in hex without a prefix with the error name: 0x191 gives
		// "191".
		P11Exception e = new P11Exception(0x191);
		assertSame(P11Error.CKR_CRYPTOKI_ALREADY_INITIALIZED, e.getError());
		assertEquals("Pkcs11(191, CKR_CRYPTOKI_ALREADY_INITIALIZED)", e.getMessage());
		// The code 0x80000123 has no entry of its own and maps to the vendor-defined error, whose
		// value is 0x80000000.
		assertSame(P11Error.CKR_VENDOR_DEFINED, new P11Exception(0x80000123L).getError());
		assertEquals(0x80000000L, P11Error.CKR_VENDOR_DEFINED.getLongValue());
	}
}
