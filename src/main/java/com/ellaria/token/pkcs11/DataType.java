/*
 * Data-type identifiers with explicit indices, exposed by getIntDataType() on the attribute and
 * key types.
 */
package com.ellaria.token.pkcs11;

/***
 * Identifiers for data types.
 */
public enum DataType
{
    CK_OBJECT_CLASS(0),
    CK_CHAR(1),
    CK_BBOOL(2),
    CK_BYTEARRAY(3),
    CK_DATE(4),
    CK_KEY_TYPE(5),
    CK_BIGINTEGER(6),
    CK_FLAGS(7),
    CK_ULONG(8),
    CK_CERTIFICATE_TYPE(9),
    ;

    /**
     * Stored explicitly, so the index does not depend on declaration order.
     */
    private final int index;
    DataType(int index)
    {
        this.index = index;
    }

    public int getIndex()
    {
        return index;
    }
}
