/*
 * Attribute whose value is CK_CHAR text, such as a label. Each char stands for one byte of the
 * token's value (ISO-8859-1), both ways.
 */
package com.ellaria.token.pkcs11;

import java.nio.charset.StandardCharsets;

public class CkAttributeCharArray extends CkAttribute
{
    private final char[] value;

    public CkAttributeCharArray(CkaType type, char[] value)
    {
        super(type);
        this.value = value;
    }

    public char[] getValue()
    {
        return value;
    }

    public byte[] getByteArray()
    {
        return new String(value).getBytes(StandardCharsets.ISO_8859_1);
    }

    @Override
    public String formatValue()
    {
        return new String(value);
    }
}
