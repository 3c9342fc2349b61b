/*
 * Wraps one PKCS#11 slot's info as an immutable value and offers static entry points that get
 * slots through Pkcs11Api. Java code here never calls the private constructor; instances come back
 * from the native c_getSlotInfo, reached via newInstance, getSlotList and waitForSlotEvent.
 * Equality covers the slot ID and the descriptive strings but not the flags, which lets isPlugged
 * compare a fresh snapshot against a stored one even when presence bits differ.
 */
package com.ellaria.token.pkcs11;

public class P11Slot {

    private final int slotId;
    /**
     * Raw slot flag bits, decoded through FLAG and left out of equals and hashCode.
     */
    private final long flags;
    private final String description;
    private final String manufacturerID;
    private final String hardwareVersion;
    private final String firmwareVersion;

    private P11Slot(int slotId, long flags, String description, String manufacturerID, String hardwareVersion,
            String firmwareVersion) {
        this.slotId = slotId;
        this.flags = flags;
        this.description = description;
        this.manufacturerID = manufacturerID;
        this.hardwareVersion = hardwareVersion;
        this.firmwareVersion = firmwareVersion;
    }

    /**
     * A flag is on when its mask shares a bit with flags: flags 0x3 turns on CKF_TOKEN_PRESENT and
     * CKF_REMOVABLE_DEVICE, while CKF_HW_SLOT (0x4) gives 0x3 & 0x4 = 0 and tests false.
     */
    public enum FLAG {
        CKF_TOKEN_PRESENT(0x00000001L),
        CKF_REMOVABLE_DEVICE(0x00000002L),
        CKF_HW_SLOT(0x00000004L),;

        final long bitMask;

        FLAG(long bitMask) {
            this.bitMask = bitMask;
        }

        public boolean isOn(long flags) {
            return ((flags & bitMask) != 0);
        }
    };

    public int getSlotId() {
        return slotId;
    }

    public long getFlags() {
        return flags;
    }

    /**
     * Mixes the four strings and slotId, the same fields equals checks, and leaves out flags so
     * that equal slots always hash alike.
     */
    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        result = prime * result + ((description == null) ? 0 : description.hashCode());
        result = prime * result + ((firmwareVersion == null) ? 0 : firmwareVersion.hashCode());
        result = prime * result + ((hardwareVersion == null) ? 0 : hardwareVersion.hashCode());
        result = prime * result + ((manufacturerID == null) ? 0 : manufacturerID.hashCode());
        result = prime * result + slotId;
        return result;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        if (obj == null)
            return false;
        if (getClass() != obj.getClass())
            return false;
        P11Slot other = (P11Slot) obj;
        if (description == null) {
            if (other.description != null)
                return false;
        } else if (!description.equals(other.description))
            return false;
        if (firmwareVersion == null) {
            if (other.firmwareVersion != null)
                return false;
        } else if (!firmwareVersion.equals(other.firmwareVersion))
            return false;
        if (hardwareVersion == null) {
            if (other.hardwareVersion != null)
                return false;
        } else if (!hardwareVersion.equals(other.hardwareVersion))
            return false;
        if (manufacturerID == null) {
            if (other.manufacturerID != null)
                return false;
        } else if (!manufacturerID.equals(other.manufacturerID))
            return false;
        if (slotId != other.slotId)
            return false;
        return true;
    }


    /**
     * Gets slot IDs from the native layer, limited to slots holding a token when tokenPresent is
     * true, and queries each one's info, giving one fresh snapshot per ID in the order returned;
     * an empty ID list gives an empty array.
     */
    public static P11Slot[] getSlotList(boolean tokenPresent) {
        int[] slots = Pkcs11Api.c_getSlotList(tokenPresent);
        P11Slot[] p11Slots = new P11Slot[slots.length];
        for (int i = 0; i < slots.length; i++) {
            p11Slots[i] = P11Slot.newInstance(slots[i]);
        }
        return p11Slots;
    }

    /**
     * Re-reads the info for this slot ID and reports plugged only if a token is present and the
     * description, manufacturer, versions and ID all still match; any exception from the lookup
     * yields false instead of propagating.
     */
    public boolean isPlugged() {
        try {
            P11Slot slotInfo = Pkcs11Api.c_getSlotInfo(slotId);
            if (!slotInfo.isPresent()) {
                return false;
            }
            return slotInfo.equals(this);
        } catch (Exception e) {
            return false;
        }
    }

    public String getDescription() {
        return description;
    }

    public String getManufacturerID() {
        return manufacturerID;
    }

    public String getHardwareVersion() {
        return hardwareVersion;
    }

    public String getFirmwareVersion() {
        return firmwareVersion;
    }

    /**
     * Each call queries the native layer again, so two calls for the same ID can return unequal
     * objects if the device changed in between.
     */
    public static P11Slot newInstance(int slotId) {
        return Pkcs11Api.c_getSlotInfo(slotId);
    }

    @Override
    public String toString() {
        StringBuilder b = new StringBuilder();
        for (FLAG flag : FLAG.values()) {
            b.append(flag.name());
            b.append('(');
            if ((flags & flag.bitMask) != 0) {
                b.append('1');
            } else {
                b.append('0');
            }
            b.append(")\n");
        }
        // Drops the newline after the last flag; FLAG always has three constants, so the builder
        // is never empty here. For flags 0x5 the flag block reads CKF_TOKEN_PRESENT(1),
        // CKF_REMOVABLE_DEVICE(0), CKF_HW_SLOT(1) on separate lines.
        b.deleteCharAt(b.length() - 1);
        String strFlags = b.toString();
        return "Slot:" + slotId + "\nDescription:" + description + "\nManufacturerID:" + manufacturerID
                + "\nHardwareVersion:" + hardwareVersion + "\nFirmwareVersion:" + firmwareVersion + "\n" + strFlags;
    }

    public boolean isPresent() {
        return FLAG.CKF_TOKEN_PRESENT.isOn(flags);
    }

    /**
     * The native call returns the ID of the slot that raised the event, and that ID is then turned
     * into a fresh snapshot.
     */
    public static P11Slot waitForSlotEvent(boolean blocking) {
        int slotId = Pkcs11Api.c_waitForSlotEvent(blocking);
        return P11Slot.newInstance(slotId);
    }

    /**
     * Initialises the token in this slot; P11Token.initialize opens its session only after this
     * returns.
     */
    public void initToken(String label, char[] soPassword) {
        Pkcs11Api.c_initToken(this.getSlotId(), label, soPassword);

    }

}
