/*
 * Base for attributes whose value is an integer-coded constant, such as an object class or a key
 * type. getValue() gives the constant and getIntValue() its code.
 */
package com.ellaria.token.pkcs11;

public abstract class AbstractIntAttribute<T extends P11IntValue> extends CkAttribute
{
    private final T value;

    public AbstractIntAttribute(CkaType type, T value)
    {
        super(type);
        this.value = value;
    }

    public T getValue()
    {
        return value;
    }

    @Override
    public int getIntValue()
    {
        return value.getIntValue();
    }

    public byte[] getByteArray()
    {
        // An integer attribute has no byte form.
        return null;
    }
}
