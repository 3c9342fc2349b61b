/*
 * Mutable token details held in public fields that callers fill in directly. toString() prints
 * them one per line, followed by each TOKENINFOFLAG name with 1 or 0 depending on whether its mask
 * is set in flags.
 */
package com.ellaria.token.pkcs11;

/***
 * Token information
 */
public class CkTokenInfo
{
    public String serialNumber;
    public String manufacturerID;
    public String label;
    public String model;
    /**
     * Bit set that is tested against each TOKENINFOFLAG mask in toString().
     */
    public long flags;
    public int minPinLen;
    public int maxPinLen;
    public String hardwareVersion;
    public String firmwareVersion;
    public long totalPrivateMemory;
    public long totalPublicMemory;
    public long freePrivateMemory;
    public long freePublicMemory;
    public int maxSessionCount;
    public int maxRwSessionCount;

    /**
     * Each constant carries a single-bit mask. Declaration order sets the order of the printed
     * flag list.
     */
    public static enum TOKENINFOFLAG
    {
        CKF_RNG                                 ( 0x00000001),
        CKF_WRITE_PROTECTED                     ( 0x00000002),
        CKF_LOGIN_REQUIRED                      ( 0x00000004),
        CKF_USER_PIN_INITIALIZED                ( 0x00000008),
        CKF_RESTORE_KEY_NOT_NEEDED              ( 0x00000020),
        CKF_CLOCK_ON_TOKEN                      ( 0x00000040),
        CKF_PROTECTED_AUTHENTICATION_PATH       ( 0x00000100),
        CKF_DUAL_CRYPTO_OPERATIONS              ( 0x00000200),
        CKF_TOKEN_INITIALIZED                   ( 0x00000400),
        CKF_SECONDARY_AUTHENTICATION            ( 0x00000800),
        CKF_USER_PIN_COUNT_LOW                  ( 0x00010000),
        CKF_USER_PIN_FINAL_TRY                  ( 0x00020000),
        CKF_USER_PIN_LOCKED                     ( 0x00040000),
        CKF_USER_PIN_TO_BE_CHANGED              ( 0x00080000),
        CKF_SO_PIN_COUNT_LOW                    ( 0x00100000),
        CKF_SO_PIN_FINAL_TRY                    ( 0x00200000),
        CKF_SO_PIN_LOCKED                       ( 0x00400000),
        CKF_SO_PIN_TO_BE_CHANGED                ( 0x00800000),
        ;

        final long bitMask;
        TOKENINFOFLAG(long bitMask)
        {
            this.bitMask = bitMask;
        }
    }

    public String toString()
    {
        StringBuilder b = new StringBuilder();
        for (TOKENINFOFLAG flag: TOKENINFOFLAG.values())
        {
            b.append(flag.name());
            b.append('(');
            // For flags 0x405, CKF_RNG (0x1), CKF_LOGIN_REQUIRED (0x4) and CKF_TOKEN_INITIALIZED
            // (0x400) print 1 and all others print 0.
            if ((flags & flag.bitMask) != 0)
                b.append('1');
            else
                b.append('0');
            b.append(")\n");
        }
        // Drops the last newline. The enum is never empty, so the builder always has text here.
        b.deleteCharAt(b.length()-1);
        final String strFlags = b.toString();

        // Memory is printed free/total and PIN length min/max. The version line joins hardware and
        // firmware with a space.
        return String.format("serial:%s\nmanufacturerID:%s\nlabel:%s\nmodel:%s\npinLen:%d/%d\nversion:%s %s\nPrivate memory:%d/%d\nPublic memory:%d/%d\nflags:%s",
            serialNumber, manufacturerID, label, model, minPinLen, maxPinLen, hardwareVersion, firmwareVersion,
            freePrivateMemory, totalPrivateMemory, freePublicMemory, totalPublicMemory, strFlags
            );
    }
}
