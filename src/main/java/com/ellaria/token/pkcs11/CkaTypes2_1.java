/*
 * Standard attribute types, each paired with its numeric code and the DataType of its value.
 * Constants built with only a code get CK_BYTEARRAY. name() comes from Enum and satisfies CkaType.
 * CkAttribute's factories and equals depend on these constants being singletons.
 */
package com.ellaria.token.pkcs11;

/**
 * All 2.1 attribute types.
 */
public enum CkaTypes2_1 implements CkaType
{
    /**
     * 0x80000000 does not fit a positive int, so getIntValue() returns Integer.MIN_VALUE here.
     * Vendor codes such as the CkaTypesSafenet ones also come out negative.
     */
    CKA_VENDOR_DEFINED(0x80000000),

    /**
     * CKA_CLASS is the type that CkAttributeClass(CkoClass) fixes in its one-argument constructor.
     */
    CKA_CLASS(0x00000000, DataType.CK_OBJECT_CLASS),
    CKA_TOKEN(0x00000001, DataType.CK_BBOOL),
    CKA_PRIVATE(0x00000002, DataType.CK_BBOOL),
    CKA_LABEL(0x00000003, DataType.CK_CHAR),
    CKA_APPLICATION(0x00000010),
    CKA_VALUE(0x00000011),
    CKA_OBJECT_ID(0x00000012),

    // certificate attributes
    CKA_CERTIFICATE_TYPE(0x00000080),
    CKA_ISSUER(0x00000081),
    CKA_SERIAL_NUMBER(0x00000082),
    CKA_AC_ISSUER(0x00000083),
    CKA_OWNER(0x00000084),
    CKA_ATTR_TYPES(0x00000085),
    CKA_TRUSTED(0x00000086),

    // common key attributes
    CKA_KEY_TYPE(0x00000100, DataType.CK_KEY_TYPE),
    CKA_SUBJECT(0x00000101),
    CKA_ID(0x00000102, DataType.CK_CHAR),
    CKA_SENSITIVE(0x00000103, DataType.CK_BBOOL),
    CKA_ENCRYPT(0x00000104, DataType.CK_BBOOL),
    CKA_DECRYPT(0x00000105, DataType.CK_BBOOL),
    CKA_WRAP(0x00000106, DataType.CK_BBOOL),
    CKA_UNWRAP(0x00000107, DataType.CK_BBOOL),
    CKA_SIGN(0x00000108, DataType.CK_BBOOL),
    CKA_SIGN_RECOVER(0x00000109, DataType.CK_BBOOL),
    /**
     * Entries from here without an explicit DataType fall back to CK_BYTEARRAY.
     */
    CKA_VERIFY(0x0000010a),
    CKA_VERIFY_RECOVER(0x0000010b),
    CKA_DERIVE(0x0000010c),
    CKA_START_DATE(0x00000110),
    CKA_END_DATE(0x00000111),

    CKA_MODULUS(0x00000120),
    CKA_MODULUS_BITS(0x00000121),
    CKA_PUBLIC_EXPONENT(0x00000122),
    CKA_PRIVATE_EXPONENT(0x00000123),
    CKA_PRIME_1(0x00000124),
    CKA_PRIME_2(0x00000125),
    CKA_EXPONENT_1(0x00000126),
    CKA_EXPONENT_2(0x00000127),
    CKA_COEFFICIENT(0x00000128),

    CKA_PRIME(0x00000130),
    CKA_SUBPRIME(0x00000131),
    CKA_BASE(0x00000132),
    CKA_PRIME_BITS(0x00000133),
    CKA_SUB_PRIME_BITS(0x00000134),
    CKA_VALUE_BITS(0x00000160),
    CKA_VALUE_LEN(0x00000161),
    CKA_EXTRACTABLE(0x00000162, DataType.CK_BBOOL),
    CKA_LOCAL(0x00000163, DataType.CK_BBOOL),
    CKA_NEVER_EXTRACTABLE(0x00000164, DataType.CK_BBOOL),
    CKA_ALWAYS_SENSITIVE(0x00000165, DataType.CK_BBOOL),
    CKA_KEY_GEN_MECHANISM(0x00000166),
    CKA_MODIFIABLE(0x00000170, DataType.CK_BBOOL),
    CKA_EC_PARAMS(0x00000180),
    CKA_EC_POINT(0x00000181),
    CKA_SECONDARY_AUTH(0x00000200),
    CKA_AUTH_PIN_FLAGS(0x00000201),
    CKA_HW_FEATURE_TYPE(0x00000300),
    CKA_RESET_ON_INIT(0x00000301),
    CKA_HAS_RESET(0x00000302),
    ;

    /**
     * Set once per constant and exposed both as the enum and as its index through getIntDataType.
     */
    private final DataType dataType;
    private final int value;

    CkaTypes2_1(int value)
    {
        // The default for constants declared with a code only.
        this.dataType = DataType.CK_BYTEARRAY;
        this.value = value;
    }

    CkaTypes2_1(int value, DataType dataType)
    {
        this.dataType = dataType;
        this.value = value;
    }

    public DataType getDataType()
    {
        return dataType;
    }

    public int getIntDataType()
    {
        // Returns DataType's explicit index, not its ordinal.
        return dataType.getIndex();
    }

    public int getIntValue()
    {
        return value;
    }
}
