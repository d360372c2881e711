/*
 * Mutable holder of server settings; by default InfoTime is null, strings are empty, password
 * saving is allowed and LoadedFromServer is false.
 */
package gti.software.gtviewer;

import java.util.Date;

public class GTVDServerInfo
{
    public Date InfoTime = null;
    public String ServerVersion = "";
    public boolean HttpsOnly = false;
    public boolean AllowPasswordSave = true;
    public boolean EnhancedSecurityOnly = false;
    public String SecurityMode = "";
    public String LoginToken = "";
    public boolean LoadedFromServer = false;

}
