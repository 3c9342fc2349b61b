/*
 * Attribute whose value is raw bytes, such as a certificate value or a modulus.
 */
package com.ellaria.token.pkcs11;

public class CkAttributeByteArray extends CkAttribute
{
    private final byte[] value;

    public CkAttributeByteArray(CkaType type, byte[] value)
    {
        super(type);
        this.value = value;
    }

    public byte[] getValue()
    {
        return value;
    }

    public byte[] getByteArray()
    {
        return value;
    }
}
