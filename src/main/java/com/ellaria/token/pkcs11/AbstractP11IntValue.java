/*
 * Base for integer-coded values that have no named constant. It keeps the raw int, and subclasses
 * supply only a label. name() and toString() both render "Unknown <label>(0x%08x)", so a label
 * "key type" with value 26 gives "Unknown key type(0x0000001a)".
 */
package com.ellaria.token.pkcs11;

public abstract class AbstractP11IntValue implements P11IntValue
{
    private final int value;

    public AbstractP11IntValue(int value)
    {
        this.value = value;
    }

    public DataType getDataType()
    {
        // Fixed to CK_BYTEARRAY for every instance, whatever the label.
        return DataType.CK_BYTEARRAY;
    }

    /**
     * Word placed after "Unknown" in name() and toString().
     */
    protected abstract String getLabel();

    public int getIntValue()
    {
        return value;
    }

    public String name()
    {
        return String.format("Unknown %s(0x%08x)", getLabel(), value);
    }

    @Override
    public String toString()
    {
        return String.format("Unknown %s(0x%08x)", getLabel(), value);
    }

    public int getIntDataType()
    {
        return getDataType().getIndex();
    }
}
