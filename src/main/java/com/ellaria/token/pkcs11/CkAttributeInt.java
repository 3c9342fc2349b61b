/*
 * Attribute whose value is a CK_ULONG, CK_FLAGS or CK_CERTIFICATE_TYPE number.
 */
package com.ellaria.token.pkcs11;

public class CkAttributeInt extends CkAttribute
{
    private final int value;

    public CkAttributeInt(CkaType type, int value)
    {
        super(type);
        this.value = value;
    }

    public Integer getValue()
    {
        return value;
    }

    @Override
    public int getIntValue()
    {
        return value;
    }

    public byte[] getByteArray()
    {
        // An integer attribute has no byte form.
        return null;
    }
}
