/*
 * Abstract PKCS#11 attribute that holds only its CkaType; subclasses hold the value. The static
 * factories build concrete attributes, and the class and key-type factories turn raw ints into
 * enum values (CkoClass.valueOf and P11Util.getCkkType). equals and hashCode look only at the
 * runtime class and the type, never the value, and format() renders "TYPE=value" through the
 * overridable formatValue().
 */
package com.ellaria.token.pkcs11;

/***
 * Base class for attributes
 */
public abstract class CkAttribute
{		
    private final CkaType type;

    public CkAttribute(CkaType type)
    {
        this.type = type;
    }

    public CkaType getCkaType()
    {
        return type;
    }

    /**
     * Builds the attribute used when a value could not be read; error is a raw PKCS#11 return
     * code.
     */
    public static CkAttributeInvalid newCkAttributeInvalid(CkaType type, long error)
    {
        return new CkAttributeInvalid(type, error);
    }

    public static CkAttributeBoolean newCkAttributeBoolean(CkaType type, boolean value)
    {
        return new CkAttributeBoolean(type, value);
    }

    public static CkAttributeByteArray newCkAttributeByteArray(CkaType type, byte[] value)
    {
        return new CkAttributeByteArray(type, value);
    }

    public static CkAttributeClass newCkAttributeClass(CkaType type, int value)
    {
        // Ints that match no CkoClass constant become CKO_VENDOR_DEFINED.
        return new CkAttributeClass(type, CkoClass.valueOf(value));
    }

    public static CkAttributeKeyType newCkAttributeKeyType(CkaType type, int value)
    {
        return new CkAttributeKeyType(type, P11Util.getCkkType(value));
    }

    public static CkAttributeInt newCkAttributeInt(CkaType type, int value)
    {
        return new CkAttributeInt(type, value);
    }

    public static CkAttributeCharArray newCkAttributeCharArray(CkaType type, char[] value)
    {
        return new CkAttributeCharArray(type, value);
    }

    /***
     * Get exact type of attribute value, except for CkAttributeInvalid - it return Integer
     * @return
     */
    public abstract Object getValue();

    /***
     * Extract data as bytes, as in JCE. If data belongs to another type - return null
     * @return
     */
    public abstract byte[] getByteArray();

    @Override
    public int hashCode()
    {
        // Uses only the type code, matching equals. CKA_TOKEN (code 1) hashes to 31*1+1 = 32
        // whatever its value.
        int PRIME = 31;
        int result = 1;
        result = PRIME * result + type.getIntValue();
        return result;
    }

    @Override
    public boolean equals(Object obj)
    {
        if (this == obj)
        {
            return true;
        }
        if (obj == null)
        {
            return false;
        }
        if (getClass() != obj.getClass())
        {
            return false;
        }
        CkAttribute other = (CkAttribute) obj;
        // Reference comparison, which works because the CkaType implementations are enum
        // constants. Two attributes of the same class and type are equal even with different
        // values.
        if (type != other.type)
        {
            return false;
        }
        return true;
    }

    public final String format()
    {
        StringBuilder b = new StringBuilder();
        // name() comes from Enum for the enum implementations, so a CkAttributeInvalid for
        // CKA_LABEL renders as "CKA_LABEL=" plus the error name.
        b.append(type.name());
        b.append('=');
        String s = formatValue();
        b.append(s);
        return b.toString();
    }

    /**
     * Format value as text, default implementation
     *
     * @return
     */
    public String formatValue()
    {
        // A null value yields the text "null".
        return String.valueOf(getValue());
    }

    /***
     * Integer attributes only
     * @return
     */
    public int getIntValue() { return 0; }

    /**
     * Only CkAttributeInvalid overrides this to return false.
     */
    public boolean isValidAttribute() { return true; }
}
