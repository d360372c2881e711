/*
 * Holds sixteen data collection symbology markers, each null until assigned.
 */
package gti.software.gtviewer;

public class GTViewer_Marker_State {
	
	public GTViewer_WebApp_Marker[] DataCollectionSymbology = new GTViewer_WebApp_Marker[16];

	public GTViewer_Marker_State() {}
}
