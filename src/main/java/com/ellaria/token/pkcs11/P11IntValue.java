/*
 * An int-coded constant with a name; any enum already provides name().
 */
package com.ellaria.token.pkcs11;

public interface P11IntValue {
	int getIntValue();

	String name();
}
