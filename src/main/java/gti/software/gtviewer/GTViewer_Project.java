/*
 * Plain holder for a project's Name, DisplayName, DateDownloaded, Complete flag, GtmFilename,
 * User, Password and Server, with getters and setters for the first five only; every string field
 * starts empty rather than null.
 */
package gti.software.gtviewer;

/**
 * Project class for storing project attributes
 * 
 */
public class GTViewer_Project {
	
	public String Name = "";
	public String DisplayName = "";
	public String DateDownloaded = "";
	public boolean Complete = false;
	public String GtmFilename = "";
	
	public String User = "";
	public String Password = "";
	public String Server = "";

	/**
	 * Every field keeps its default: empty strings and Complete false.
	 */
	public GTViewer_Project(){
		
	}
	
	/**
	 * Leaves GtmFilename, User and Password at their empty defaults; the six-argument form below
	 * also sets GtmFilename.
	 */
	public GTViewer_Project(String name, String displayName, String dateDownloaded, boolean complete, String server){
		
		this.Name = name;
		this.DisplayName = displayName;
		this.DateDownloaded = dateDownloaded;
		this.Complete= complete;
		this.Server = server;
		
	}
	
	public GTViewer_Project(String name, String displayName, String dateDownloaded, boolean complete, String gtmFilename, String server){
		
		this.Name = name;
		this.DisplayName = displayName;
		this.DateDownloaded = dateDownloaded;
		this.Complete= complete;
		this.GtmFilename = gtmFilename;
		this.Server = server;
		
	}
	
	public String getName() { return Name;  }
	public void setName(String name) { this.Name = name; }
	public String getDisplayName() { return DisplayName; }
	public void setDisplayName(String displayName) { this.DisplayName = displayName; }
	public String getDateDownloaded() { return DateDownloaded; }
	public void setDateDownloaded(String dateDownloaded) { this.DateDownloaded = dateDownloaded; }
	public boolean isComplete() { return Complete; }
	public void setComplete(boolean complete) { this.Complete = complete; }
	public String getGtmFilename() { return GtmFilename; }
	public void setGtmFilename(String gtmFilename) { this.GtmFilename = gtmFilename; } 
}
