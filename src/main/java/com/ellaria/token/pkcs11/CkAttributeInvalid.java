/*
 * Attribute that stands for a failed read. It keeps the PKCS#11 error for the type, reports the
 * error's int code as its value and its name as text, returns no bytes, and answers false to
 * isValidAttribute.
 */
package com.ellaria.token.pkcs11;

/**
 * For cases when value is invalid
 */
public class CkAttributeInvalid extends CkAttribute implements P11IntValue
{
    protected final P11Error error;

    public CkAttributeInvalid(CkaType type, long error)
    {
        super(type);
        // The raw code is mapped through P11Error.getError, and from then on only that P11Error
        // object is kept.
        this.error = P11Error.getError(error);
    }

    public String formatValue()
    {
        return error.name();
    }

    /**
     * @return integer
     */
    public Integer getValue() { return error.getIntValue(); }

    public byte[] getByteArray()
    {
        // Null, because an invalid attribute has no data.
        return null;
    }

    public String name()
    {
        return error.name();
    }

    @Override
    public boolean isValidAttribute()
    {
        return false;
    }
}
