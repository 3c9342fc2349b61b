/*
 * Holds shared lookup tables for key-type and attribute-type codes, plus hex formatting helpers.
 * Callers register known CkaType and CkkType values through the register methods. Lookups of
 * unregistered codes return UnknownCkaType or UnknownCkkType objects carrying the raw code and a
 * fixed label.
 */
package com.ellaria.token.pkcs11;

public class P11Util {

    public static final int CKC_X_509 = 0x00000000;
    public static final int CKC_X_509_ATTR_CERT = 0x00000001;

    private static P11TypeSet<CkkType> CKKTYPES = new P11TypeSet<CkkType>() {
        @Override
        protected CkkType newUnknowType(int intValue) {
            return new UnknownCkkType(intValue);
        }
    };
    private static P11TypeSet<CkaType> CKATYPES = new P11TypeSet<CkaType>() {
        @Override
        protected CkaType newUnknowType(int intValue) {
            return new UnknownCkaType(intValue);
        }
    };

    private static class UnknownCkaType extends AbstractP11IntValue implements CkaType {
        public UnknownCkaType(int value) {
            super(value);
        }

        @Override
        protected String getLabel() {
            return "CkaType";
        }
    }

    private static class UnknownCkkType extends AbstractP11IntValue implements CkkType {

        public UnknownCkkType(int value) {
            super(value);
        }

        @Override
        protected String getLabel() {
            return "CkkType";
        }
    }

    public static CkkType getCkkType(int intValue) {
        return CKKTYPES.getType(intValue);
    }

    public static CkaType getCkaType(int intValue) {
        return CKATYPES.getType(intValue);
    }

    public static void registerCkaTypes(CkaType[] values) {
        CKATYPES.registerTypes(values);
    }

    public static void registerCkkTypes(CkkType[] values) {
        CKKTYPES.registerTypes(values);
    }

    /**
     * Writes two lowercase hex digits per byte and pads values below 0x10 with a leading zero, so
     * bytes {5, -1} give "05ff". Null input returns null, and an empty array returns an empty
     * string.
     */
    public static String toHexString(byte[] value) {
        if (value == null)
            return null;
        StringBuffer buffer = new StringBuffer(2 * value.length);
        for (int i = 0; i < value.length; i++) {
            int single = value[i] & 0xff;
            if (single < 0x10)
                buffer.append('0');
            buffer.append(Integer.toString(single, 16));
        }
        return buffer.toString();
    }

    /**
     * Unlike the byte form there is no padding: 10 gives "a", and -1 gives sixteen f digits in
     * two's complement.
     */
    public static String toHexString(long value) {
        return Long.toHexString(value);
    }

}
