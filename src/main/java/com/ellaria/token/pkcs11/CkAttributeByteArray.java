/*
 * Attribute whose value is raw bytes, such as a certificate value or a modulus; its text is
 * two lowercase hex digits per byte.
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

    @Override
    public String formatValue()
    {
        return P11Util.toHexString(value);
    }
}
