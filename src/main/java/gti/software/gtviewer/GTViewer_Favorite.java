/*
 * Parses one favorite from a '|'-separated string in the order name, x, y, zoom, preset, detail
 * flag, then display status names. With fewer than three fields nothing is set and DisplayPreset
 * stays null. For "Home|10.5|20|3" the result has X 10.5, Y 20, ZoomLevel 3 and DisplayPreset "".
 */
package gti.software.gtviewer;

import java.util.HashSet;
import java.util.Set;

public class GTViewer_Favorite {
	
	public GTViewer_Favorite(String fav){
		DisplayStatusList = new HashSet<String>();
		// The -1 limit keeps trailing empty fields. Empty status names are then skipped below.
		String[] temp = fav.split("\\|", -1);
		if(temp.length > 2){
			this.Name = temp[0];
			this.X = Double.parseDouble(temp[1]);
			this.Y = Double.parseDouble(temp[2]);
			if(temp.length > 3){
				this.ZoomLevel = Double.parseDouble(temp[3]);
			}
			if(temp.length > 4){
				this.DisplayPreset = temp[4];
			} else {
				this.DisplayPreset = "";
			}
			
			if(temp.length > 5){
				this.DetailFlag = Integer.parseInt(temp[5]);
			}
			
			if(temp.length >= 6){
				for(int i = 6; i < temp.length; i++){
					String tempname = temp[i];
					if(!tempname.equals("")){
						DisplayStatusList.add(tempname);
					}
				}
			}
		}
	}
	
	public GTViewer_Favorite() {
		super();
	}

	public String FavoriteType;
	public String Name;
	public double X;
	public double Y;
	public double ZoomLevel;
	public int CoordinateType;
	public String DisplayPreset;
	public int DetailFlag;
	public boolean DefaultFavorite = false;
	public String DataId;
	public String Group;
	public Set<String> DisplayStatusList;
}
