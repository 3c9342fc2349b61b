/*
 * Common interface for key-type enums, giving a DataType, its index and name.
 */
package com.ellaria.token.pkcs11;

/***
 * All key types
 */
public interface CkkType extends P11IntValue
{
    public DataType getDataType();

    public int getIntDataType();

    public String name();
}
