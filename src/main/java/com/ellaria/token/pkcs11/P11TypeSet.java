/*
 * Looks up registered type objects by integer code and falls back to a subclass-built unknown
 * type; fallbacks are not cached, and registering a code again replaces its entry.
 */
package com.ellaria.token.pkcs11;

import java.util.HashMap;
import java.util.Map;

public abstract class P11TypeSet<T extends P11IntValue> {
    private Map<Integer, T> MAP = new HashMap<Integer, T>();

    public void registerTypes(T[] types) {
        for (T m : types) {
            MAP.put(m.getIntValue(), m);
        }
    }

    protected abstract T newUnknowType(int intValue);

    public T getType(int intValue) {
        T type = MAP.get(intValue);
        if (type == null)
            type = newUnknowType(intValue);
        return type;
    }

}
