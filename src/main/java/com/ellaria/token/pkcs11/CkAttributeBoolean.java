/*
 * Attribute whose value is a CK_BBOOL. Its byte form is the single byte 1 or 0.
 */
package com.ellaria.token.pkcs11;

public class CkAttributeBoolean extends CkAttribute
{
    private final boolean value;

    public CkAttributeBoolean(CkaType type, boolean value)
    {
        super(type);
        this.value = value;
    }

    public Boolean getValue()
    {
        return value;
    }

    public byte[] getByteArray()
    {
        return new byte[] { (byte) (value ? 1 : 0) };
    }
}
