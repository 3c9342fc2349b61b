/*
 * Common interface for attribute-type enums (standard and vendor), giving a numeric code,
 * DataType, its index and name.
 */
package com.ellaria.token.pkcs11;

/***
 * All attribute types
 */
public interface CkaType extends P11IntValue
{
    public int getIntValue();

    public DataType getDataType();

    public int getIntDataType();

    public String name();
}
