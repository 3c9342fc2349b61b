/*
 * Object classes with their numeric codes. valueOf(int) maps a raw code back to a constant.
 */
package com.ellaria.token.pkcs11;

public enum CkoClass implements P11IntValue
{
    CKO_DATA(0x00000000),
    CKO_CERTIFICATE(0x00000001),
    CKO_PUBLIC_KEY(0x00000002),
    CKO_PRIVATE_KEY(0x00000003),
    CKO_SECRET_KEY(0x00000004),
    CKO_HW_FEATURE(0x00000005),
    CKO_DOMAIN_PARAMETERS(0x00000006),
    CKO_VENDOR_DEFINED(0x80000000),
    ;

    private final int value;

    CkoClass(int value)
    {
        this.value = value;
    }

    public int getIntValue()
    {
        return value;
    }

    /**
     * Unknown values map to CKO_VENDOR_DEFINED
     */
    public static CkoClass valueOf(int intValue)
    {
        // Linear scan over the declared constants. 0x3 gives CKO_PRIVATE_KEY, while an unmatched
        // code such as 0x7 falls through to CKO_VENDOR_DEFINED.
        for (CkoClass c : CkoClass.values())
        {
            if (intValue == c.getIntValue())
                return c;
        }
        return CKO_VENDOR_DEFINED;
    }
}
