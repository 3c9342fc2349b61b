/*
 * Attribute whose value is a CkoClass object class. The one-argument constructor fixes the type to
 * CKA_CLASS.
 */
package com.ellaria.token.pkcs11;

public class CkAttributeClass extends AbstractIntAttribute<CkoClass>
{
    public CkAttributeClass(CkaType type, CkoClass ckClass)
    {
        super(type, ckClass);
    }

    public CkAttributeClass(CkoClass ckClass)
    {
        super(CkaTypes2_1.CKA_CLASS, ckClass);
    }
}
