/*
 * Holds server login settings and the current session id; ResetLoginInfo clears only Server,
 * Username and Password, leaving Group, DeviceID, SessionId and ServerInfo.
 */
package gti.software.gtviewer;

public class GTViewer_Settings {
    public String Server = "";
    public String Username = "";
    public String Password = "";
    public String Group = "";
    public String DeviceID = "";
    public GTVDServerInfo ServerInfo = null;
    public String SessionId = "";

    public GTViewer_Settings()
    {
        ServerInfo = new GTVDServerInfo();
    }
    public void ResetLoginInfo() {
        Server = "";
        Username = "";
        Password = "";
    }
}
