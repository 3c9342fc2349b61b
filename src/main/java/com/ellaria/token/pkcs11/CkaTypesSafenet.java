/*
 * Vendor attribute types with codes in the vendor range at 0x80000000 and above. They implement
 * CkaType, so they can be used wherever a standard type is expected.
 */
package com.ellaria.token.pkcs11;

/***
 * Safenet-vendor defined attribute types
 */
public enum CkaTypesSafenet implements CkaType
{
    /**
     * Hex literals above 0x7fffffff are negative ints, so this code reads back through
     * getIntValue() as a negative number and must be compared as an int.
     */
    CKA_DATAKEY_KEY_TYPE(0x80000004, DataType.CK_ULONG),
    CKA_CSP_CONTAINER_NAME(0x80000008, DataType.CK_CHAR),
    CKA_CERTIFICATE_FNAME(0x8000000c, DataType.CK_CHAR),
    ;

    private final DataType dataType;
    private final int value;

    CkaTypesSafenet(int value)
    {
        // Any constant declared with a code only would get CK_BYTEARRAY, as in CkaTypes2_1.
        this.dataType = DataType.CK_BYTEARRAY;
        this.value = value;
    }

    CkaTypesSafenet(int value, DataType dataType)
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
        return dataType.getIndex();
    }

    public int getIntValue()
    {
        return value;
    }
}
