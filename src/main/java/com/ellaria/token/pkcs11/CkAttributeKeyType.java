/*
 * Attribute whose value is a CkkType key type. The one-argument constructor fixes the type to
 * CKA_KEY_TYPE.
 */
package com.ellaria.token.pkcs11;

/**
 * Support key type, value is CkkType
 */
public class CkAttributeKeyType extends AbstractIntAttribute<CkkType>
{
    public CkAttributeKeyType(CkaType type, CkkType value)
    {
        super(type, value);
    }

    public CkAttributeKeyType(CkkType value)
    {
        super(CkaTypes2_1.CKA_KEY_TYPE, value);
    }

    public CkkType getKeyType()
    {
        // Same object as the inherited getValue(), returned typed as CkkType.
        return getValue();
    }
}
