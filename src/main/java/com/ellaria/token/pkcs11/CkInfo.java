/*
 * Immutable holder for the four library-level strings, with a multi-line toString().
 */
package com.ellaria.token.pkcs11;

/***
 * General library information
 */
public class CkInfo
{
    private final String cryptokiVersion;
    private final String manufacturerID;
    private final String libraryDescription;
    private final String libraryVersion;

    /**
     * The argument order (version, description, library version, manufacturer) differs from the
     * order of the getters and of toString, so callers must match it by position.
     */
    public CkInfo(String cryptokiVersion, String libraryDescription, String libraryVersion, String manufacturerID)
    {
        this.cryptokiVersion = cryptokiVersion;
        this.libraryDescription = libraryDescription;
        this.libraryVersion = libraryVersion;
        this.manufacturerID = manufacturerID;
    }

    public String getCryptokiVersion()
    {
        return cryptokiVersion;
    }

    public String getManufacturerID()
    {
        return manufacturerID;
    }

    public String getLibraryDescription()
    {
        return libraryDescription;
    }

    public String getLibraryVersion()
    {
        return libraryVersion;
    }

    public String toString()
    {
        // Prints one field per line, with the manufacturer second even though it is the last
        // constructor argument.
        return String.format("CryptokiVersion:%s\nmanufacturerID:%s\nlibraryDescription:%s\nlibraryVersion:%s",
            cryptokiVersion, manufacturerID, libraryDescription, libraryVersion);
    }
}
