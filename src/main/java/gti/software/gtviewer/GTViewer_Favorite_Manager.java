/*
 * Loads the saved favorites for the current server and project from the default shared preferences
 * into an ordered list. Callers then look favorites up, rename, remove or clear them by name or
 * position. Favorites may be stored either as a string set or as one '*'-separated string, and
 * both forms are read.
 */
package gti.software.gtviewer;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

public class GTViewer_Favorite_Manager {
	public GTViewer_Favorite_Manager(Context context){
		FavoriteList = new ArrayList<GTViewer_Favorite>();
		GTViewer globalCtx = (GTViewer)context.getApplicationContext();
		SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
		// The preference key joins the server setting, the "project" preference and the word
		// "favorites", so each server and project pair keeps its own favorites.
		String favPrefKey = globalCtx.Settings.Server + " " + preferences.getString("project", "") + " favorites";
		
		
		// read favorites out of prefs
		Set<String> favSet = null;
		// If the key holds a plain String, getStringSet throws, and the catch block parses the
		// string form instead.
		try{
			favSet = preferences.getStringSet(favPrefKey, null);
		}catch(Exception ex){
			// stored as a single String: favorites are separated by '*'
			String prefValue = preferences.getString(favPrefKey, null);
			String[] favorites = prefValue.split("\\*", -1);
			for(int i = 0; i < favorites.length; i++){
				GTViewer_Favorite curFav = new GTViewer_Favorite(favorites[i]);
				AddFavorite(curFav);
			}

		}
		
		
		// In the string-form path favSet stays null, so returning here keeps the favorites already
		// added in the catch block.
		if(favSet == null || favSet.size() == 0) return;
		
		// Split out the favorites.
		
		for(String fav : favSet){
			GTViewer_Favorite newFav = new GTViewer_Favorite(fav);
			FavoriteList.add(newFav);
		}
	}
	
	List<GTViewer_Favorite> FavoriteList;
	
	public void AddFavorite(GTViewer_Favorite fav){
		if(fav == null) return;
		FavoriteList.add(fav);
	}
	
	public GTViewer_Favorite GetFavoriteByName(String name){
		for(GTViewer_Favorite fav : FavoriteList){
			// This returns the first favorite whose name matches, ignoring case.
			if(fav.Name.equalsIgnoreCase(name)) return fav;
		}
		return null;
	}
	
	public GTViewer_Favorite GetFavoriteByPos(int pos){
		if(pos < 0 || pos >= FavoriteList.size()) return null;
		
		return FavoriteList.get(pos);
	}
	
	public List<GTViewer_Favorite> GetFavoriteList(){
		// The new list holds the same favorite objects, so changes to an entry are seen by the
		// manager, but adding or removing entries is not.
		List<GTViewer_Favorite> returnVal = new ArrayList<GTViewer_Favorite>(FavoriteList.size());
		for(GTViewer_Favorite fav : FavoriteList){
			returnVal.add(fav);
		}
		return returnVal;
	}
	
	public void RemoveFavoriteAtPos(int pos){
		FavoriteList.remove(pos);
	}
	
	public void ChangeNameOfFavoriteAtPos(int pos, String newName){
		GTViewer_Favorite fav = GetFavoriteByPos(pos);
		fav.Name = newName;
	}
	
	public void Clear(){
		// clear favorites, but leave the default ones
		for(int i = FavoriteList.size() - 1; i >= 0; i--){
			if(!FavoriteList.get(i).DefaultFavorite){
				FavoriteList.remove(i);
			}
		}
	}
	
	public boolean isEmpty(){
		return FavoriteList.size() == 0;
	}
}
