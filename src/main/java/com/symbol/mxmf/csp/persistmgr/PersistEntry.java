/*
 * Holds one persisted XML's record as a plain mutable bean; PersistManager builds the file name
 * "XX-name-version.xml" from its order, name and version, and loads and saves it in the record
 * store by name.
 */
package com.symbol.mxmf.csp.persistmgr;

// This is the entry in the database that represents an XML file
public class PersistEntry
{
    int key;
    /**
     * Used as the lookup key in the record store, so adding an entry whose name already exists
     * updates the stored one.
     */
    String name; //File Name without version or order number
    /**
     * In removeXml both sides pass padTwoDigits before comparing, so a stored "2" matches a
     * request of "02".
     */
    String version;
    String path;
    /**
     * Padded to two digits in file names: 3 becomes "03", and three or more digits become "99".
     */
    int order;
    /**
     * Reported as "true" only when it equals 1.
     */
    int ifError;
    /**
     * A value of 0 adds a second PersistAction 4 block to query responses.
     */
    int reapply;
    /**
     * 1 requires profileData and 2 requires profileFile; updateEntry keeps the stored method and
     * profile fields.
     */
    int profileMethod;
    String profileFile;
    String profileData;

    public PersistEntry()
    {
    }

    public PersistEntry(int key, String name, String version, String path, int order, int iError, int reapply, int pMethod, String pFile, String pData)
    {
        this.key = key;
        this.name = name;
        this.version = version;
        this.path = path;
        this.order = order;
        ifError = iError;
        this.reapply = reapply;
        profileMethod = pMethod;
        profileFile = pFile;
        profileData = pData;
    }

    public int getKey()
    {
        return key;
    }

    public void setKey(int key)
    {
        this.key = key;
    }

    public void setName(String name)
    {
        this.name = name;
    }

    public String getName()
    {
        return name;
    }

    public void setOrder(int order)
    {
        this.order = order;
    }

    public void setVersion(String version)
    {
        this.version = version;
    }

    public String getVersion()
    {
        return version;
    }

    public void setPath(String path)
    {
        this.path = path;
    }

    public void setIfError(int ifError)
    {
        this.ifError = ifError;
    }

    public void setProfileFile(String profileFile)
    {
        this.profileFile = profileFile;
    }

    public void setReapply(int reapply)
    {
        this.reapply = reapply;
    }

    public String getPath()
    {
        return path;
    }

    public int getOrder()
    {
        return order;
    }

    public void setProfileData(String profileData)
    {
        this.profileData = profileData;
    }

    public void setProfileMethod(int profileMethod)
    {
        this.profileMethod = profileMethod;
    }

    public int getIfError()
    {
        return ifError;
    }

    public int getReapply()
    {
        return reapply;
    }

    public int getProfileMethod()
    {
        return profileMethod;
    }

    public String getProfileFile()
    {
        return profileFile;
    }

    public String getProfileData()
    {
        return profileData;
    }

}
